/*
 * Receives mission clicks and reposts each one to the fragment's UI thread as a
 * MissionClickRunnable.
 */
package com.daltatro.xiami.view.me;

import com.daltatro.xiami.widget.MissionData;

class MissionClickHandler implements MissionData.OnMissionClick{
	final MissionFragment fragment;
	MissionClickHandler(MissionFragment fragment) { this.fragment = fragment;}
	@Override
	public void onClick(MissionData data) {
		fragment.getActivity().runOnUiThread(new MissionClickRunnable(this, data));
	}
}
