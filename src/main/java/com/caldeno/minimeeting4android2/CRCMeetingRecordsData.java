/*
 * Holds the meeting records that Gson reads from the history answer and cleans them up in place.
 * Extra pages are appended with merge. trimEmptyRecords then drops records without resources,
 * trimSameConferenceAndResources folds records that share an ordernum into the first one, and
 * sortStartTimeDescending puts the newest start first, the order the test runs them in. Each of
 * these four methods changes or replaces the shared data list, and each returns at once when data
 * is null.
 */
package com.caldeno.minimeeting4android2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gson bean of /api/user/historyconferences.json. Times are in milliseconds.
 */
public class CRCMeetingRecordsData {
    /**
     * Null when the answer carries no data field, which is why every method checks it before use.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * Appends the records of another page.
     */
    public void merge(CRCMeetingRecordsData other) {
        if (other == null || other.getData() == null) {
            return;
        }

        // The first page may have had no data, so a list is created here and other pages can still
        // be appended to it.
        if (data == null) {
            data = new ArrayList<>();
        }
        // The same record objects are added, not copies, so later trims change objects that other
        // still holds.
        data.addAll(other.getData());
    }

    /**
     * Drops the records without any resource.
     */
    public void trimEmptyRecords() {
        if (data == null) {
            return;
        }

        // Surviving records go into a new list instead of being removed during the loop, which
        // avoids a ConcurrentModificationException; a null list and an empty one are both treated
        // as "no resource".
        List<DataBean> kept = new ArrayList<>();
        for (DataBean dataBean : data) {
            if (dataBean.getResources() == null || dataBean.getResources().size() == 0) {
                continue;
            }
            kept.add(dataBean);
        }
        data = kept;
    }

    /**
     * Keeps the first record of each ordernum; the resources of later records with the same
     * ordernum are joined into it, skipping objectIds it already has.
     */
    public void trimSameConferenceAndResources() {
        if (data == null) {
            return;
        }

        // A LinkedHashMap keeps the ordernums in the order they first appear. A null ordernum is a
        // valid key too, so all records without one are folded together.
        Map<String, DataBean> conferences = new LinkedHashMap<>();
        for (DataBean dataBean : data) {
            DataBean first = conferences.get(dataBean.getOrdernum());
            if (first == null) {
                conferences.put(dataBean.getOrdernum(), dataBean);
                continue;
            }

            // A later duplicate with a null resource list adds nothing and is simply dropped.
            if (dataBean.getResources() == null) {
                continue;
            }

            if (first.resources == null) {
                first.resources = new ArrayList<>();
            }
            // The set is rebuilt from the first record's current resources for each duplicate, so
            // ids added by an earlier duplicate are already known. For example, B{b1,b2} followed
            // by B{b2,b3} gives the set {b1,b2}; b2 is rejected, b3 is added, and the result is
            // b1,b2,b3.
            Set<String> objectIds = new HashSet<>();
            for (DataBean.ResourcesBean resource : first.resources) {
                objectIds.add(resource.getObjectId());
            }
            for (DataBean.ResourcesBean resource : dataBean.getResources()) {
                // add returns false for an id already seen, which also skips an id repeated inside
                // the later record itself.
                if (objectIds.add(resource.getObjectId())) {
                    first.resources.add(resource);
                }
            }
        }
        // Only the first record of each ordernum survives; later duplicates are discarded once
        // their resources are joined.
        data = new ArrayList<>(conferences.values());
    }

    /**
     * Newest start first.
     */
    public void sortStartTimeDescending() {
        if (data == null) {
            return;
        }

        Collections.sort(data, new Comparator<DataBean>() {
            @Override
            public int compare(DataBean o1, DataBean o2) {
                // Taking o2 before o1 gives descending order. Long.compare avoids the overflow a
                // subtraction cast to int could cause.
                return Long.compare(o2.getStarttime(), o1.getStarttime());
            }
        });
    }

    public static class DataBean {
        /**
         * Any JSON value; Gson gives a String, a Double, etc.
         */
        private Object name;
        private String ordernum;
        private long starttime;
        private long endtime;
        /**
         * Reuses the user type of the conference list bean, so both answers share one user shape.
         */
        private MeetingDataItem.DataBean.UserBean tuser;
        private List<ResourcesBean> resources;

        public Object getName() {
            return name;
        }

        public String getOrdernum() {
            return ordernum;
        }

        public long getStarttime() {
            return starttime;
        }

        public long getEndtime() {
            return endtime;
        }

        public MeetingDataItem.DataBean.UserBean getTuser() {
            return tuser;
        }

        public List<ResourcesBean> getResources() {
            return resources;
        }

        /**
         * resourceType 1 is a painting, 2 a video.
         */
        public static class ResourcesBean {
            private int resourceType;
            private String objectId;
            private String userNumber;
            private long createTime;

            public int getResourceType() {
                return resourceType;
            }

            public String getObjectId() {
                return objectId;
            }

            public String getUserNumber() {
                return userNumber;
            }

            public long getCreateTime() {
                return createTime;
            }

            @Override
            public String toString() {
                return "ResourcesBean{resourceType=" + resourceType
                        + ", objectId=" + objectId
                        + ", userNumber=" + userNumber
                        + ", createTime=" + createTime + "}";
            }
        }
    }
}
