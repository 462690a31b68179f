/*
 * Carries one clicked mission on the UI thread and passes a MissionBindWxAction, with the
 * activity, to BindWxUtils.setBindWx.
 */
package com.daltatro.xiami.view.me;

import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.widget.MissionData;

class MissionClickRunnable implements Runnable{
	final MissionClickHandler handler;
	final MissionData data;
	MissionClickRunnable(MissionClickHandler handler, MissionData data) {
		this.handler = handler;
		this.data = data;
	}

	@Override
	public void run() {
		BindWxUtils.setBindWx(new MissionBindWxAction(this), handler.fragment.getActivity());
	}
}
