package com.galvatro.android53kf.adapter;

import android.content.Context;

import com.galvatro.android53kf.SqlliteDB.Entities.TalkFriendEntity;

import java.util.List;

/**
 * Conversation list of the talk tab. The rows are SearchRecordAdapter's; with no search target
 * the last message is shown plainly and the partner's unread count shows as a badge.
 */
public class TalkFriendAdapter extends SearchRecordAdapter {

	public TalkFriendAdapter(Context context, List<TalkFriendEntity> talkFriendEntityList) {
		super(context, talkFriendEntityList, null);
	}
}
