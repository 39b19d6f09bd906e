/*
 * Reads and writes an image split into separately encoded blocks. The file holds five big-endian
 * ints (block count, block width, block height, full width, full height), then an index and size
 * pair per block, then each block's bytes in the same order. load opens path and runs readConfig,
 * then readData. output writes the same layout, and createBitmap decodes a single block.
 */
package com.weltaria.hotpano.play;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageFormat {
private List<ImageBlock> blocks;
private int width;
private int height;
/**
 * Default block size, used when no block size is passed. readConfig replaces both values with the
 * file's values.
 */
private int blockWidth=256;
private int blockHeight=128;
private String path;
public ImageFormat(String path)
{
	blocks=new ArrayList<ImageFormat.ImageBlock>();
	this.path=path;
}
public ImageFormat(String path,int blockWidth,int blockHeight,int width,int height)
{
	blocks=new ArrayList<ImageFormat.ImageBlock>();
	this.blockWidth=blockWidth;
	this.blockHeight=blockHeight;
	this.width=width;
	this.height=height;
	this.path=path;
}

public ImageFormat(String path,int width,int height)
{
	this(path,256,128,width,height);
}

/**
 * Clears blocks first so a reload does not append. Any failure, such as a missing file or a
 * cut-off header, is only printed, and the blocks read so far are kept.
 */
public void load()
{
	
	
	InputStream bin;
	
		try
		{
			blocks.clear();
			Log.e("Load in ImageFormat", path);
			bin = new BufferedInputStream(
					new FileInputStream(new File(path)));
			
			try
			{

				// Must run before readData, which fills only the blocks that readConfig created.
				readConfig(bin);

				readData(bin);
				
				

			} catch (Exception e)
			{
				e.printStackTrace();

			}
			finally
			{
				try
				{
					bin.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			

		} catch (Exception e)
		{
			// 找不到资源
			e.printStackTrace();

		}
		
	

	

}


public ImageBlock getBlock(int index)
{
	return blocks.get(index);
}
public int getBlockWidth() {
	return blockWidth;
}

public void setBlockWidth(int blockWidth) {
	this.blockWidth = blockWidth;
}

public int getBlockHeight() {
	return blockHeight;
}

public void setBlockHeight(int blockHeight) {
	this.blockHeight = blockHeight;
}
public int getWidth() {
	return width;
}
public void addBlock(ImageBlock block)
{
	this.blocks.add(block);
}

public int getBlockCount()
{
	return this.blocks.size();
}
public void setWidth(int width) {
	this.width = width;
}
public int getHeight() {
	return height;
}
public void setHeight(int height) {
	this.height = height;
}

/**
 * Writes v big-endian, high byte first. Example: 0x01020304 gives bytes 1, 2, 3, 4, and 256 gives
 * 0, 0, 1, 0.
 */
public static byte[] intToBytes(int v)
{
    int len=4;
	byte [] ret=new byte[len];
	for(int i=0;i<4;i++)
	{
		ret[i]=(byte)(v>>(len*8-8*(i+1)));
	}
	return ret;
}

/**
 * The order must match readConfig then readData. Data is written with no length prefix, so each
 * block's size must equal its data length or later blocks will not line up on reading.
 */
public void output(OutputStream out) throws IOException
{
	
	
	
	out.write(intToBytes(this.blocks.size()));
	
	out.write(intToBytes(this.blockWidth));
	out.write(intToBytes(this.blockHeight));
	out.write(intToBytes(this.width));
	out.write(intToBytes(this.height));
	

	

	
	for(ImageBlock block:this.blocks)
	{
		block.outputConfig(out);
	}
	for(ImageBlock block:this.blocks)
	{
		block.outputData(out);
	}
	
}

/**
 * Sets blocks to null, so this object must not be used after this call.
 */
public void destroy(){
	if(blocks != null){
		for(ImageBlock b:blocks){
			b.destroy();
		}
		blocks.clear();
		blocks=null;
	}

	
}

public void readConfig(InputStream input) throws IOException {
	
	 int bnum=readInt(input);
	this.blockWidth=readInt(input);
	this.blockHeight=readInt(input);
	this.width=readInt(input);
	this.height=readInt(input);
	
	// Each new block gets only its index and size here; its bytes are read later by readData.
	for(int i=0;i<bnum;i++)
	{
		ImageBlock block=new ImageBlock();
		block.readConfig(input);
		this.addBlock(block);
	}
}

public void readData(InputStream input) throws IOException {
	
	
	for(ImageBlock block:this.blocks)
	{
		block.readData(input);
	}
}

/**
 * Reads four bytes, most significant first. Any -1 from end of stream makes the OR negative and
 * throws EOFException. Example: 0, 0, 1, 0 gives 256.
 */
private static int readInt(InputStream input) throws IOException {
	int [] a=new int[4];
	a[0]=input.read();
	a[1]=input.read();
	a[2]=input.read();
	a[3]=input.read();
	if ((a[0] | a[1] | a[2] | a[3]) < 0) {
		throw new EOFException();
	}
	int value=0;
	for(int i=0;i<4;i++)
	{
		value<<=8;
		value|=a[i]&0xFF;
	}
	
	return value;
}




public static class ImageBlock
{
	private int index;
	private int size;
	private byte[] data;
	/**
	 * size is stored as given and is not checked against data.length.
	 */
	public ImageBlock(int size,byte[] data,int index)
	{
		this.data=data;
		this.size=size;
		this.index=index;
	}
	public ImageBlock() {
		
	}
	
	public  void outputData(OutputStream out) throws IOException
	{	
		out.write(this.data);
	}

	public  void outputConfig(OutputStream out) throws IOException
	{
		out.write(intToBytes(this.index));
		
		out.write(intToBytes(this.size));
		
	}
	
	public void readConfig(InputStream input) throws IOException {
		this.index=readInt(input);
		this.size=readInt(input);
	}

	public void readData(InputStream in) throws IOException {
		
		
		
		if (this.size < 0) {
			throw new IOException("Invalid block size: " + this.size);
		}
		
		// The buffer is capped at 8192 bytes and is at least 1, so a size of 0 still gets a valid
		// buffer. Example: size 20000 reads 8192, 8192, then 3616.
		int chunk = Math.max(1, Math.min(this.size, 8192));
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk);
		byte [] temp=new byte[chunk];
		int remaining = this.size;
		
		while (remaining > 0)
		{
			
			int r=in.read(temp, 0, Math.min(temp.length, remaining));
			
			// If the stream ends early, the shorter data is kept without an error, while size
			// still holds the declared value.
			if(r==-1)
				break;
			
			buffer.write(temp, 0, r);
			remaining-=r;
		}
		data = buffer.toByteArray();
	}
	/**
	 * Decodes this block's bytes as RGB_565 at full size; BitmapFactory returns null for bytes it
	 * cannot decode.
	 */
	public Bitmap createBitmap()
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inPreferredConfig=Config.RGB_565;
		return BitmapFactory.decodeByteArray(this.data, 0, this.data.length,options);
	}
	
	public int getSize(){
		return this.size;
	}
	
	/**
	 * Releases only the bytes; index and size stay, and isDestroyed reports the released state.
	 */
	public void destroy(){
		this.data = null;
	}
	
	public boolean isDestroyed(){
		return data == null;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
		
}
	
}
