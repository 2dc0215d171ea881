// Stand-in for the Tencent iLive SDK class ILiveRecordOption, written for this project; it does only what the app needs here.
package com.tencent.ilivesdk.core;

import com.tencent.av.TIMAvManager;

import java.util.ArrayList;
import java.util.List;

public class ILiveRecordOption {
    private final List<String> tags = new ArrayList<String>();
    private int classId;
    private String fileName;
    private TIMAvManager.RecordType recordType = TIMAvManager.RecordType.VIDEO;

    public ILiveRecordOption addTag(String tag) {
        tags.add(tag);
        return this;
    }

    public ILiveRecordOption classId(int classId) {
        this.classId = classId;
        return this;
    }

    public ILiveRecordOption fileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ILiveRecordOption recordType(TIMAvManager.RecordType recordType) {
        this.recordType = recordType;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

}
