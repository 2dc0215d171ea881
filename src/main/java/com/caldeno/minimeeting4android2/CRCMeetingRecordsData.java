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
    private int code;
    private String message;
    private List<DataBean> data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * Appends the records of another page.
     */
    public void merge(CRCMeetingRecordsData other) {
        if (other == null || other.getData() == null) {
            return;
        }

        if (data == null) {
            data = new ArrayList<>();
        }
        data.addAll(other.getData());
    }

    /**
     * Drops the records without any resource.
     */
    public void trimEmptyRecords() {
        if (data == null) {
            return;
        }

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

        Map<String, DataBean> conferences = new LinkedHashMap<>();
        for (DataBean dataBean : data) {
            DataBean first = conferences.get(dataBean.getOrdernum());
            if (first == null) {
                conferences.put(dataBean.getOrdernum(), dataBean);
                continue;
            }

            if (dataBean.getResources() == null) {
                continue;
            }

            List<DataBean.ResourcesBean> joined = new ArrayList<>();
            Set<String> objectIds = new HashSet<>();
            if (first.getResources() != null) {
                joined.addAll(first.getResources());
            }
            for (DataBean.ResourcesBean resource : joined) {
                objectIds.add(resource.getObjectId());
            }
            for (DataBean.ResourcesBean resource : dataBean.getResources()) {
                if (objectIds.add(resource.getObjectId())) {
                    joined.add(resource);
                }
            }
            first.setResources(joined);
        }
        data = new ArrayList<>(conferences.values());
    }

    /**
     * Newest start first.
     */
    public void sortStartTimeDesending() {
        if (data == null) {
            return;
        }

        Collections.sort(data, new Comparator<DataBean>() {
            @Override
            public int compare(DataBean o1, DataBean o2) {
                return Long.compare(o2.getStarttime(), o1.getStarttime());
            }
        });
    }

    public static class DataBean {
        /**
         * Any JSON value; Gson gives a String, a Double, etc.
         */
        private Object name;
        private int id;
        private String ordernum;
        private long starttime;
        private long endtime;
        private UserBean user;
        private UserBean tuser;
        private List<ResourcesBean> resources;

        public Object getName() {
            return name;
        }

        public void setName(Object name) {
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getOrdernum() {
            return ordernum;
        }

        public void setOrdernum(String ordernum) {
            this.ordernum = ordernum;
        }

        public long getStarttime() {
            return starttime;
        }

        public void setStarttime(long starttime) {
            this.starttime = starttime;
        }

        public long getEndtime() {
            return endtime;
        }

        public void setEndtime(long endtime) {
            this.endtime = endtime;
        }

        public UserBean getUser() {
            return user;
        }

        public void setUser(UserBean user) {
            this.user = user;
        }

        public UserBean getTuser() {
            return tuser;
        }

        public void setTuser(UserBean tuser) {
            this.tuser = tuser;
        }

        public List<ResourcesBean> getResources() {
            return resources;
        }

        public void setResources(List<ResourcesBean> resources) {
            this.resources = resources;
        }

        public static class UserBean {
            private String account;
            private String number;
            private String username;

            public String getAccount() {
                return account;
            }

            public void setAccount(String account) {
                this.account = account;
            }

            public String getNumber() {
                return number;
            }

            public void setNumber(String number) {
                this.number = number;
            }

            public String getUsername() {
                return username;
            }

            public void setUsername(String username) {
                this.username = username;
            }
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

            public void setResourceType(int resourceType) {
                this.resourceType = resourceType;
            }

            public String getObjectId() {
                return objectId;
            }

            public void setObjectId(String objectId) {
                this.objectId = objectId;
            }

            public String getUserNumber() {
                return userNumber;
            }

            public void setUserNumber(String userNumber) {
                this.userNumber = userNumber;
            }

            public long getCreateTime() {
                return createTime;
            }

            public void setCreateTime(long createTime) {
                this.createTime = createTime;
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
