/*
 * Lets the user rename, add and delete album groups kept in the database, and writes the changes
 * back on Save. onCreate loads the groups into albumlist and appends a final placeholder row used
 * for adding a group. The adapter builds one editable row per entry, and typed names go straight
 * into albumlist while deleted entries move to albumlist2. On Save, checkRepeat copies the visible
 * row texts into albumlist and blocks saving if two names match. Otherwise setAlbumfordb deletes
 * the albumlist2 ids, then updates or inserts each real row, and the activity closes.
 */
package com.weltaria.hotpano.local;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.weltaria.hotpano.R;
import com.weltaria.hotpano.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class EditAlbumActivity extends Activity {

	public ListView list;
	private Button save;
	private Button back;
	private AlbumAdapter adapter;
	public List<AlbumCS> albumlist = new ArrayList<AlbumCS>();
	/**
	 * Groups the user removed; their ids are deleted from the database on save, before the
	 * remaining rows are written.
	 */
	public List<AlbumCS> albumlist2 = new ArrayList<AlbumCS>();
	/**
	 * Set by checkRepeat; it is true only when no two entries share a name.
	 */
	private boolean issave;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_album);
		
		list = (ListView) findViewById(R.id.Albumlist);
		save = (Button) findViewById(R.id.right);
		back = (Button) findViewById(R.id.left);

		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// checkRepeat must run first so that issave reflects the names currently on
				// screen.
				checkRepeat();
				if(issave){
					setAlbumfordb();
					finish();
				}else{
					Toast.makeText(EditAlbumActivity.this, getString(R.string.local_samegroup), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		//图片数据库
		getAlbumfordb();
		adapter = new AlbumAdapter(EditAlbumActivity.this);
		list.setAdapter(adapter);
		
	}
	
	//取出数据库的分组
	public void getAlbumfordb() {
		albumlist.clear();
		albumlist2.clear();
		DatabaseHelper dbh = new DatabaseHelper(getApplicationContext());
        dbh.getWritableDatabase();
        Cursor c = dbh.queryAlbum();
		while (c.moveToNext()) {
			
			int id = c.getInt(0);   
			String album = c.getString(1);	
			albumlist.add(new AlbumCS(id,album));
		}

		// The placeholder must stay last. setAlbumfordb stops at size()-1 to skip it, and the
		// adapter treats the final position as the add row.
		albumlist.add(new AlbumCS(-3,getString(R.string.local_newgroup)));
		c.close();
		dbh.close();//关闭数据库
	}
	
	//修改数据库
	public void setAlbumfordb() {
		DatabaseHelper dbh = new DatabaseHelper(getApplicationContext());
        dbh.getWritableDatabase();
        
        // Each removed group is deleted by the id it carried when it was removed.
        for(int i=0;i<albumlist2.size();i++){
        	int id = albumlist2.get(i).getId();
        	dbh.deleteAlbum(id);
        }
        
        for(int i=0;i<albumlist.size()-1;i++){
        	ContentValues values =  new ContentValues();
        	values.put("album", albumlist.get(i).getName());
        	// Ids loaded from the database are kept, so a non-negative id means an existing row to
        	// update, while new rows carry -1 and are inserted. Example: rows (4, Trips), (-1,
        	// Unnamed) and the placeholder give one update of id 4 and one insert.
        	if(albumlist.get(i).getId()>=0){
        		//更新
        		dbh.updateAlbum(values,albumlist.get(i).getId());
        	}else{
        		//创建一个新的分组
        		dbh.insertAlbum(values);
        	}
        }
        
		dbh.close();
	}
	
	//检测是否有相同的列表内容
	public void checkRepeat() {
		// Starts true, and only a found duplicate turns it false.
		issave = true;
		// Reads the rows on screen, child 0 being the first visible row; the EditText is child 1 of
		// each row layout. Rows off screen already hold their names in albumlist.
		int first = list.getFirstVisiblePosition();
		for(int i=first;i<first+list.getChildCount()&&i<albumlist.size()-1;i++){
			RelativeLayout rl = (RelativeLayout) list.getChildAt(i-first);
			EditText et = (EditText) rl.getChildAt(1);
			String name = et.getText().toString();
			albumlist.set(i, new AlbumCS(albumlist.get(i).getId(),name));
		}
		// Compares each pair once. Because j runs to the last entry, a name equal to the
		// placeholder text also counts as a duplicate. Example: names A, B, A set issave to false.
		for(int i=0;i<albumlist.size()-1;i++){
			for(int j=i+1;j<albumlist.size();j++){
				if(albumlist.get(i).getName().equals(albumlist.get(j).getName())){
					issave = false;
				}
			}
		}
	}
	
	class AlbumAdapter extends BaseAdapter{
		LayoutInflater layoutInflater;
		ViewHolder viewCache;
	    private Context mContext;

	    public AlbumAdapter(Context c) {
	        mContext = c;
	        layoutInflater = LayoutInflater.from(mContext);
	    }

	    /**
	     * Includes the placeholder row.
	     */
	    public int getCount() {
	    	return albumlist.size();
	    }
	    
	    public Object getItem(int position) {
	       return null;
	    }

	    public long getItemId(int position) {
	        return 0;
	    }
	    

	    // the last row is the "new group" entry
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        // A fresh row is inflated on each call and convertView is ignored, so every row gets
	        // new listeners bound to its own position.
	        View view = layoutInflater.inflate(R.layout.album_item, null);  

	        viewCache = new ViewHolder();
	    	viewCache.albumName = (EditText) view.findViewById(R.id.editname);
	    	viewCache.albumJian = (ImageView) view.findViewById(R.id.jian);
	    	view.setTag(viewCache);

	        viewCache.albumName.setText(albumlist.get(position).getName());
	        // Each typed name goes into albumlist at once, so adding or removing a row, or
	        // scrolling, keeps it.
	        viewCache.albumName.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					// position is fixed when the row is built; after an add or remove,
					// notifyDataSetChanged rebuilds the rows with current positions.
					albumlist.set(position, new AlbumCS(albumlist.get(position).getId(), s.toString()));
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
	        // The last row acts as the add button: its icon changes and its text cannot take
	        // focus, so tapping it adds a group instead of editing.
	        if(albumlist.size()==position+1){
	        	viewCache.albumJian.setBackgroundResource(R.drawable.add_name_btn);
	        	viewCache.albumName.setFocusable(false);
	        }
	        viewCache.albumJian.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Inserting at position puts the new unnamed group just before the
					// placeholder, which stays last. Example: with 3 rows, position 2 is the
					// placeholder, the new group goes to index 2, and the placeholder moves to 3.
					if(albumlist.size()==position+1){
						albumlist.add(position,new AlbumCS(-1,getString(R.string.local_unnamedgroup)));
                        adapter.notifyDataSetChanged();

					}else{
						// Any other row is deleted: a copy goes to albumlist2 so its id can be
						// removed from the database on save.
						albumlist2.add(new AlbumCS(albumlist.get(position).getId(),albumlist.get(position).getName()));
						albumlist.remove(position);
						adapter.notifyDataSetChanged();
					}
				}
			});
	        
	        // Tapping the placeholder's text performs the same add as tapping its icon.
	        viewCache.albumName.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(albumlist.size()==position+1){
						albumlist.add(position,new AlbumCS(-1,getString(R.string.local_unnamedgroup)));
                        adapter.notifyDataSetChanged();
					}
				}
			});
	        
	        return view;
	    }
	    
	    protected void resetViewHolder(ViewHolder viewHolder) {
	       	viewCache.albumJian.setBackgroundResource(R.drawable.edit_name_btn);
	       	viewCache.albumName.setText(null);
		}
		
	}
	
	static class ViewHolder {
    	private EditText albumName;
    	private ImageView albumJian;
    }
}
