/*
 * Runs for a clicked mission whose link is longer than five characters: positive-score missions
 * ask the server for a dynamic score, handled by DynamicScoreCallback, and others open the link
 * directly.
 */
package com.daltatro.xiami.view.me;

import cn.leancloud.LCCloud;
import cn.leancloud.convertor.ObserverBuilder;

import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.Tools;

import java.util.HashMap;
import java.util.Map;

class MissionBindWxAction implements BindWxUtils.IBind{
	final MissionClickRunnable runnable;

	MissionBindWxAction(MissionClickRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onbind() {

		String link = runnable.data.goUrl;
		// A null link, or one of five characters or fewer, does nothing.
		if(link != null && link.length() > 5){
			if(runnable.data.score > 0){
				Tools.getInstance().ShowHud(runnable.handler.fragment.getActivity());
				Map<String, Object> dicParameters = new HashMap<>();
				dicParameters.put("tag", runnable.data.tag);
				LCCloud.<String>callFunctionInBackground("get_dynamic_score", dicParameters).subscribe(ObserverBuilder.buildSingleObserver(new DynamicScoreCallback(this)));

			}else{
				Tools.getInstance().handleAdClick( runnable.handler.fragment.getActivity(), runnable.data.goUrl);
			}

		}
	}
}
