/*
 * Lists the stored profiles in a drag-sortable list and routes the user onward. Tapping an item
 * opens WebviewActivity with that profile's id as a string extra, and the options menu opens
 * ProfileFormActivity to add a profile. Dropping an item at a new position rewrites Controller's
 * stored key order. When exactly one profile exists and it is not the demo profile, the web view
 * opens at once. The adapter is told to refresh on every resume, so profiles saved in the form
 * appear on return.
 */
package com.ixvevo.x.web;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import at.anext.xweb.R;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class ProfileListActivity extends ListActivity {

	private final String TAG = this.getClass().getSimpleName();  // TAG for Logging:

	private ProfileItemAdapter adapter;
	private Context mContext;
    			
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profiles);

        mContext = getApplicationContext();

        // Setup DragSortListView
        DragSortListView lv = (DragSortListView) getListView();
        lv.setDropListener(onDrop);
        lv.setRemoveListener(onRemove);
        lv.setDragScrollProfile(ssProfile);
        
        final Activity activity = this;
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                	
            	// The adapter position maps straight to the profile; the id is passed as a string
            	// because Controller keys are strings.
            	Profile profile = adapter.getItem(position);
            	
            	Intent intent = new Intent(activity, WebviewActivity.class);
            	intent.putExtra("profile_id", String.valueOf(profile.id));
            	startActivity(intent);
            }
        });
        
        // Adapter setzen
        adapter = new ProfileItemAdapter(this, R.layout.profile_list_item);
        setListAdapter(adapter);
        
        // überspringe den Auswahlscreen, falls nur ein Profil hinterlegt wurde
		if (adapter.getCount() == 1) {
			
			// This check runs only in onCreate, not on resume, so coming back from the web view
			// shows the list instead of reopening the page.
			Profile profile = adapter.getItem(0);
			
			if (profile != null && !adapter.isDemoProfile(profile)) {
				Intent intent = new Intent(this, WebviewActivity.class);
				intent.putExtra("profile_id", String.valueOf(profile.id));
				startActivity(intent);	
			}
		}
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profiles, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_new) {
        	Intent intent = new Intent(this, ProfileFormActivity.class);
        	startActivity(intent);
        	return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
        	
        	// Profil holen
        	Profile profile = adapter.getItem(from);
        	// The moved profile's key is read from the adapter before the stored list changes.
        	String key = String.valueOf(profile.id);
        	
        	Controller controller = new Controller(mContext);
        	ArrayList<String> keys = controller.getProfileKeys();
        	// Moves the key from index from to index to in the persisted order; for example, keys
        	// [a, b, c] with from 0 and to 2 become [b, c, a].
        	keys.remove(from);
        	keys.add(to, key);
        	controller.setProfileKeys(keys);
        	
            adapter.notifyDataSetChanged();
        }
    };

    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            adapter.remove(adapter.getItem(which));
        }
    };

    private DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float w, long t) {
            // Near the edge (w above 0.8) the speed is the item count divided by 0.001, so 5 items
            // give 5000; below that it scales linearly, with w 0.5 giving 5.
            if (w > 0.8f) {
                // Traverse all views in a millisecond
                return ((float) adapter.getCount()) / 0.001f;
            } else {
                return 10.0f * w;
            }
        }
    };
	
	@Override
	protected void onResume() {
		// Refreshes the list before the base resume runs.
		adapter.notifyDataSetChanged();
		super.onResume();
	}
}
