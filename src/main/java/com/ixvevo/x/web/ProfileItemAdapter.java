/*
 * An ArrayAdapter that always mirrors the Controller's stored profiles. Every change notification
 * reloads all rows from the Controller, and removal deletes from the store. Each row's edit button
 * opens ProfileFormActivity for that row's profile.
 */
package com.ixvevo.x.web;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import at.anext.xweb.R;

public class ProfileItemAdapter extends ArrayAdapter<Profile> {

	private final Controller controller;

	public ProfileItemAdapter(Context context, int resource) {
		// ArrayAdapter fills the view with id textViewProfile in each row with that Profile's
		// toString().
		super(context, resource, R.id.textViewProfile);
		controller = new Controller(context);
		notifyDataSetChanged();
	}

	/**
	 * The id is not compared, so any profile whose five fields equal the demo's counts as the
	 * demo.
	 */
	public boolean isDemoProfile(Profile profile) {
		Profile demo = Controller.getDemoProfile();
		return demo.profileName.equals(profile.profileName) && demo.username.equals(profile.username)
				&& demo.password.equals(profile.password) && demo.host.equals(profile.host) && demo.port.equals(profile.port);
	}

	@Override
	public void remove(Profile profile) {
		controller.deleteProfile(profile);
		notifyDataSetChanged();
	}

	// Profile aus dem Controller neu laden, in gespeicherter Reihenfolge
	@Override
	public void notifyDataSetChanged() {
		// Without this, clear() and addAll() would call this override again and recurse;
		// super.notifyDataSetChanged() turns notify-on-change back on.
		setNotifyOnChange(false);
		clear();
		addAll(controller.getProfiles());
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		final Profile profile = getItem(position);

		view.findViewById(R.id.editButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), ProfileFormActivity.class);
				intent.putExtra("profile_id", String.valueOf(profile.id));
				getContext().startActivity(intent);
			}
		});
		return view;
	}
}
