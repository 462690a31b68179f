/*
 * Handles the server's reply to the get_dynamic_score cloud call for a clicked mission: it hides
 * the HUD, shows toasts for failures, and for accepted replies may record the mission tag in the
 * share_data MMKV store, sets the fragment's getScore and opens the mission's link. It reaches the
 * activity and mission data through the action, runnable and handler chain.
 */
package com.daltatro.xiami.view.me;

import cn.leancloud.LCException;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class DynamicScoreCallback extends FunctionCallback<String>{
	final MissionBindWxAction action;
	DynamicScoreCallback(MissionBindWxAction action) {
		this.action = action;
	}

	@Override
	public void done(String object, LCException e) {
		Tools.getInstance().HideHud();
		if (e == null) {
			// Stops once the HUD is hidden if the activity was destroyed while the call was in
			// flight.
			if (Tools.getInstance().isActivityDestory(action.runnable.handler.fragment.getActivity()))
				return;
			// Only "ok", "hidden" and the daily-limit reply count as accepted; "error" gets a
			// fixed network message and any other string is shown as-is.
			if (!object.equals("ok") && 
					!object.equals("hidden") &&
					!object.equals("今日可用次数已结束")) {
				if (object.equals("error")) {
					Tools.getInstance().ShowToast(action.runnable.handler.fragment.getActivity(), "网络错误，请重试 或 联系客服");
				} else {
					Tools.getInstance().ShowToast(action.runnable.handler.fragment.getActivity(), object);
				}
			} else {
				if (object.equals("hidden") || object.equals("今日可用次数已结束")) {
					LCUser user =  LCUser.getCurrentUser();
					String hasSignKey = "dynamic_mission_hidden_"+ user.getObjectId();
					MMKV mmkv = MMKV.mmkvWithID("share_data");
					String hasSignValue = mmkv.decodeString(hasSignKey, "");
					// An existing entry keeps its nowDate and gets this tag appended with a comma,
					// e.g. tags "a" becomes "a,b"; otherwise a new entry is stamped with today's
					// yyyy-MM-dd date.
					if (hasSignValue.length() > 0) {
						JSONObject sign2 = JSON.parseObject(hasSignValue);
						sign2.put("tags", sign2.getString("tags") + "," + action.runnable.data.tag);
						mmkv.encode(hasSignKey, sign2.toJSONString());
					} else {
						Date todayDate = new Date();
						SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINESE);
						String nowDate = fmt.format(todayDate);
						JSONObject sign2 = new JSONObject();
						sign2.put("nowDate", nowDate);
						sign2.put("tags", action.runnable.data.tag);
						mmkv.encode(hasSignKey, sign2.toJSONString());
					}
					if (object.equals("今日可用次数已结束")) {
						Tools.getInstance().ShowToast(action.runnable.handler.fragment.getActivity(), "今日任务已完成,无奖励");
					}else {
						action.runnable.handler.fragment.getScore = action.runnable.data.score;
						Tools.getInstance().ShowToast(action.runnable.handler.fragment.getActivity(), "完成任务后，得金币");
					}

					Tools.getInstance().refreshMissionView();

				} else {
					action.runnable.handler.fragment.getScore = action.runnable.data.score;
					Tools.getInstance().ShowToast(action.runnable.handler.fragment.getActivity(), "完成任务后，得金币");
				}
				// Titles containing the phone-credit marker open the fixed "huafei:" target
				// instead of goUrl.
				if (action.runnable.data.title.contains("话费限时")) {
					Tools.getInstance().handleAdClick(action.runnable.handler.fragment.getActivity(), "huafei:");
				} else {
					Tools.getInstance().handleAdClick(action.runnable.handler.fragment.getActivity(), action.runnable.data.goUrl);
				}
			}

		} else {
			Tools.getInstance().ShowError(action.runnable.handler.fragment.getActivity(), e);
		}

	}
}
