/*
 * File and bitmap helpers for external storage: they build paths under the storage root, read
 * whole files into byte arrays, decode images with size-dependent downsampling, and write streams
 * to files. getFile(folder, name, createNew) is the shared lookup and returns null when storage is
 * not mounted. The file readers print the stack trace and return null on failure instead of
 * throwing. The two panoToSdcard methods write a full-size JPEG under HotPano/Images and a shrunk
 * copy under HotPano/Thumbs, then insert or update the photo row through DatabaseHelper, keyed by
 * the thumbnail path.
 */
package com.weltaria.hotpano.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import com.weltaria.hotpano.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SDCardUtil {
	/**
	 * 获取sd卡中的folder/name文件
	 * @param folder sd卡中用于存放数据的文件夹(自定义)
	 * @param name 文件名称(自定义)
	 * @param createNew 文件不存在的时候，是否需要新建
	 * @return
	 */
public static File getFile(String folder, String name, boolean createNew) {
		String sdCardStatus = Environment.getExternalStorageState();
		File file = null;
		if (Environment.MEDIA_MOUNTED.equals(sdCardStatus)) {
			try {
				File sdCardDir = Environment.getExternalStorageDirectory();
				File folderDir = new File(sdCardDir.getAbsolutePath() + File.separator + folder);
				file = new File(folderDir.getAbsolutePath() + File.separator + name);
				//创建相关目录
				File parentFile = file.getParentFile();
				// Missing parent directories are created even when createNew is false, so a lookup
				// made only for reading can still create folders on storage.
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}
				// createNewFile runs only if the file is absent, so an existing file keeps its
				// content here.
				if(createNew) if (!file.exists()) file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, e.g. createNewFile throwing IOException, yields null, the same
				// result as unmounted storage.
				file = null;
			}
		}
		return file;
	}
	/**
	 * 获取sd卡中的path文件
	 * @param relativePath 文件路径,相对路径
	 * @return
	 */
	public static File getFile(String relativePath) {
		String sdCardStatus = Environment.getExternalStorageState();
		File file = null;
		if (Environment.MEDIA_MOUNTED.equals(sdCardStatus)) {
			try {
				File sdCardDir = Environment.getExternalStorageDirectory();
				// Unlike the three-argument form, this creates no directories and no file, so the
				// returned File may not exist.
				file = new File(sdCardDir.getAbsolutePath() + File.separator + relativePath);
			} catch (Exception e) {
				e.printStackTrace();
				file = null;
			}
		}
		return file;
	}
	/**
	 * 读取某绝对路径下的文件
	 * @param absolutePath  绝对路劲
	 * @return
	 */
	public static byte[] readFile(String absolutePath)
	{
		byte[] imageByte = null;
		try
		{
			File f = new File(absolutePath);
			// f cannot be null after new, so only the exists check matters; a missing file returns
			// null rather than an empty array.
			if(f != null && f.exists())
			{
				InputStream is = new FileInputStream(f);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				int n;
				// Copies in 1024-byte chunks; read returns how many bytes it filled, so write(b,
				// 0, n) leaves out stale bytes at the end of b.
				while ((n = is.read(b)) != -1)
				{
					bos.write(b, 0, n);
				}
				is.close();
				imageByte = bos.toByteArray();
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return imageByte;
	}
	/**
	 * 读取输入流
	 * @param is  输入流
	 * @return
	 */
	public static byte[] readFile(InputStream is)
	{
		try{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int n;
		while ((n = is.read(b)) != -1)
		{
			bos.write(b, 0, n);
		}
		// Closes the caller's stream after reading it to the end.
		is.close();
		return bos.toByteArray();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 读取某个文件
	 * @param folder sd卡中用于存放数据的文件夹(自定义)
	 * @param name 文件名称(自定义)
	 * @return
	 */
	public static byte[] readFile(String folder, String name)
	{
		byte[] imageByte = null;
		try
		{
			// Passing false means a missing file is not created, though missing parent folders
			// still are.
			File f = getFile(folder, name, false);
			if(f != null && f.exists())
			{
				InputStream is = new FileInputStream(f);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				int n;
				while ((n = is.read(b)) != -1)
				{
					bos.write(b, 0, n);
				}
				is.close();
				imageByte = bos.toByteArray();
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return imageByte;
	}
	/**
	 * 创建一个bitmap对象
	 * @param folder sd卡中用于存放数据的文件夹(自定义)
	 * @param name 文件名称(自定义)
	 * @param sampleSize 图片压缩倍数 1为原图 2为原图的一半  
	 * @return
	 */
	public static Bitmap readBitmap(String folder, String name, int sampleSize) {
		Bitmap bitmap = null;
		try {
			File f = getFile(folder, name, false);
			
			
			if (f != null && f.exists()) {
				FileInputStream inputStream = new FileInputStream(f);
				FileDescriptor fileDescriptor = inputStream.getFD();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;//图片压缩倍数
				options.inJustDecodeBounds = true;//先获取，看看原尺寸是多少（这时不会真的去解码，只是得到meta data的数据。这一步很快就结束。）
				BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
				//尺寸较大或需要压缩时使用RGB_565
				if((options.outWidth >= 800&&options.outHeight >= 400)||sampleSize >1) options.inPreferredConfig = Bitmap.Config.RGB_565;
				// Overrides the caller's sampleSize for images of at least 4000x2000. For example,
				// an 8000x4000 panorama decodes at 4000x2000 even if the caller passed 4.
				if(options.outWidth >= 4000&&options.outHeight >= 2000) sampleSize = 2;
				options.inSampleSize = sampleSize;
				options.inJustDecodeBounds = false;//真正解码
				
				bitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream, 5*1024), null, options);
				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	
	/**读取缩略图
	 * @param folder sd卡中用于存放数据的文件夹(自定义)
	 * @param name 文件名称(自定义)
	 * @return Bitmap 
	 */
	public static Bitmap readHead(String folder, String name){
		Bitmap bitmap = null;
		try {
			File f = getFile(folder, name, false);
			
			
			if (f != null && f.exists()) {
				FileInputStream inputStream = new FileInputStream(f);
				FileDescriptor fileDescriptor = inputStream.getFD();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;//图片压缩倍数
				options.inJustDecodeBounds = true;//先获取，看看原尺寸是多少（这时不会真的去解码，只是得到meta data的数据。这一步很快就结束。）
				BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
				//根据原尺寸选择压缩倍数
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				// Both sides must meet each step. For example, 2000x1800 matches the 1600 step,
				// giving inSampleSize 8 and about 250x225 output, while 3000x300 matches none and
				// decodes at full size.
				if(options.outWidth >= 3200&&options.outHeight >= 3200) options.inSampleSize = 16;
				else if(options.outWidth >= 1600&&options.outHeight >= 1600) options.inSampleSize = 8;
				else if(options.outWidth >= 800&&options.outHeight >= 800) options.inSampleSize = 4;
				else if(options.outWidth >= 400&&options.outHeight >= 400) options.inSampleSize = 2;
				options.inJustDecodeBounds = false;//真正解码
				
				bitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream, 5*1024), null, options);
				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	} 
	/**写入本地文件
	 * @param folder
	 * @param name
	 * @param in
	 * @return
	 */
	public static boolean writeFile( String folder, String name, InputStream in)
	{
		boolean flag = false;
		String sdCardStatus = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdCardStatus))
		{
			try {
				// createNew true makes the file exist first, and FileOutputStream then truncates
				// any earlier content. If getFile returns null, the FileOutputStream constructor
				// throws and the method returns false.
				File f = getFile(folder, name, true);
				FileOutputStream fos = new FileOutputStream(f);
				byte[] b = new byte[1024];
				int n;
				while ((n = in.read(b)) != -1)
				{
					fos.write(b, 0, n);
				}
				fos.flush();
				// The caller's input stream is closed here too, so it cannot be reused after this
				// call.
				in.close();
				fos.close();
				flag = true;
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			} 
		}

		return flag;
	}

	/**
	 * 删除鱼眼
	 * @param thumbsurl
     */
	public static void deleteFishEye(String thumbsurl){
		// Maps a thumbnail path to its fisheye siblings. For example, .../Thumbs/a.jpg gives
		// .../FishEyeImages/a_1.jpg through a_4.jpg, and only those that exist are deleted. The
		// path must contain .jpg, or indexOf returns -1 and substring throws.
		String temp = thumbsurl.replace("Thumbs","FishEyeImages");
		String fishurl = temp.substring(0,temp.indexOf(".jpg"))+"_";
		for(int i = 1;i<=4;i++){
			File file = new File(fishurl+i+".jpg");
			if(file.exists()) {
				file.delete();
			}
		}
	}

	public static Bitmap loadBitmap(InputStream is){
		Bitmap bitmap = null;
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;//图片压缩倍数
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeStream(is,null, options);

		}finally{
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * 读取本地图片，文件不存在时使用默认图片
     */
	public static Bitmap getLoacalBitmap(String url , Context mContext) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			bitmap = loadBitmap(fis);
		} catch (FileNotFoundException e) {
			bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.defalut);
		}catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * 读取本地图片，文件不存在时使用指定的资源图片
	 */
	public static Bitmap getLoacalBitmap(String url , Activity mActivity ,int resId) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			bitmap = loadBitmap(fis);

		} catch (FileNotFoundException e) {
			Resources res = mActivity.getResources();
			// A missing file falls back to the resource resId, loaded through
			// PanoUtils2.readBitMap with the activity's Resources.
			bitmap = PanoUtils2.readBitMap(res, resId);

		}catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * 从输入流读取360照片，生成缩略图和原图保存到sd卡并写入数据库
	 * @param is
	 * @param filename
	 * @param latitude
	 * @param longitude
	 * @param mContext
	 * @throws IOException
	 */
	public static void panoToSdcard(InputStream is,String filename,String latitude,
			String longitude, Context mContext)throws IOException{
		String thumbnailUrl = Environment.getExternalStorageDirectory().toString() +"/HotPano/Thumbs/"+filename;
		// The whole panorama is decoded once at full size and used for both outputs.
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		Matrix matrix = new Matrix();
		// The thumbnail keeps half the height ratio of the width. For example, 2000x1000 becomes
		// 800x200 and 6000x3000 becomes 1200x300, so images 3000 or more wide shrink twice as
		// much.
		if(bitmap.getWidth() < 3000){
			matrix.postScale(0.4f, 0.2f);
		}else{
			matrix.postScale(0.2f, 0.1f);
		}
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// The HotPano/Thumbs and HotPano/Images folders must already exist. FileOutputStream
		// creates no directories and throws FileNotFoundException, which the caller receives as an
		// IOException.
		FileOutputStream out = new FileOutputStream(thumbnailUrl);
		resizeBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		// The thumbnail's pixels are released once it is encoded; only bitmap is still needed, for
		// the full image.
		resizeBmp.recycle();
		
		FileOutputStream os = new FileOutputStream(Environment.getExternalStorageDirectory().toString() +"/HotPano/Images/"+filename);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
		bitmap.recycle();
		
		out.flush();
		out.close();
		os.flush();
		os.close();
		
		Date time=new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		
		ContentValues values = new ContentValues();
		// filename must contain .jpg, and panoName is the part before it, e.g. "room.jpg" gives
		// "room".
		values.put("panoName", filename.substring(0, filename.indexOf(".jpg")));
		// The full thumbnail path is the row's lookup key, used by queryForUrl, deleteForUrl and
		// the update in the Bitmap overload.
		values.put("thumbnailUrl", thumbnailUrl);
		
		values.put("createTime", sdf.format(time));
		values.put("lat", latitude);
		values.put("lng", longitude);
		values.put("type", 1+"");
		values.put("isCollected", "0");
		// -1 places the photo in no album, since album rows get positive autoincrement ids.
		values.put("album", -1);
		
		DatabaseHelper mDB = new DatabaseHelper(mContext);
		// Opening first runs onCreate or onUpgrade if needed; insert's own getWritableDatabase
		// call then gets the already open database.
		mDB.getWritableDatabase();
		mDB.insert(values);
		mDB.close();
		
	}
	
	/**
	 * 将360照片压缩后保存到sd卡并更新数据库
	 * @param bitmap
	 * @param filename
	 * @param mContext
	 * @throws IOException
	 */
	public static void panoToSdcard(Bitmap bitmap,String filename, Context mContext)throws IOException{
		String thumbnailUrl = Environment.getExternalStorageDirectory().toString() +"/HotPano/Thumbs/"+filename;
		Matrix matrix = new Matrix();
		if(bitmap.getWidth() < 3000){
			matrix.postScale(0.4f, 0.2f);
		}else{
			matrix.postScale(0.2f, 0.1f);
		}
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		FileOutputStream out = new FileOutputStream(thumbnailUrl);
		// Quality is 90 here, versus 100 in the stream overload.
		resizeBmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		
		FileOutputStream os = new FileOutputStream(Environment.getExternalStorageDirectory().toString() +"/HotPano/Images/"+filename);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
		// The caller's bitmap is recycled, so it must not be used after this call.
		bitmap.recycle();
		
		out.flush();
		out.close();
		os.flush();
		os.close();
		
		ContentValues values = new ContentValues();
		values.put("type", 1+"");
		
		DatabaseHelper mDB = new DatabaseHelper(mContext);
		mDB.getWritableDatabase();
		// Only existing rows change: type is set to "1" on the row whose thumbnailUrl equals this
		// path, and nothing is inserted if no row matches.
		mDB.update(values,"thumbnailUrl = ?", new String[]{thumbnailUrl});
		mDB.close();
	}

}
