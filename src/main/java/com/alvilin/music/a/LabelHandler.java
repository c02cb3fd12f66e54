/*
 * Handles the label timeout on its looper: when a MSG_LOAD_LABEL_TIMEOUT message carrying a
 * RequestTag fires for a tag whose isAlbumListTag is true, it passes the controller's local
 * content to the controller's listener.
 */
package com.alvilin.music.a;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvilin.music.activity.MusicActivity.RequestTag;

class LabelHandler extends Handler {
	
    final LabelController controller;

    LabelHandler(LabelController controller, Looper looper) {
        super(looper);
        this.controller = controller;
    }
    
    @Override
    public void handleMessage(Message msg) {
        try {
			switch (msg.what) {
            case LabelController.MSG_LOAD_LABEL_TIMEOUT: {
            	if(msg.obj instanceof RequestTag){
            		RequestTag tag = (RequestTag) msg.obj;
            		// Other tags and a null listener are ignored; the message never fires once
            		// LabelController has removed it.
            		if(tag.isAlbumListTag() && controller.listener != null){
            			controller.listener.onRequestResponse(tag, controller.loadLocalContent(tag.mContext, tag.mId));
            		}
            	}
                break;
            }
            default: break;
            }
        } catch (Exception e) {
			e.printStackTrace();
		}
    }
}
