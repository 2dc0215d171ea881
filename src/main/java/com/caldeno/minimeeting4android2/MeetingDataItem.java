package com.caldeno.minimeeting4android2;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Gson bean of /api/user/conferences.json. Times are in milliseconds.
 */
public class MeetingDataItem {
    private int code;
    private String message;
    private List<DataBean> data;

    public MeetingDataItem() {
    }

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
     * Earliest start first.
     */
    public void sortDataBeanByTimeIncreasing() {
        if (data == null) {
            return;
        }

        Collections.sort(data, new Comparator<DataBean>() {
            @Override
            public int compare(DataBean o1, DataBean o2) {
                return Long.compare(o1.getStarttime(), o2.getStarttime());
            }
        });
    }

    public static class DataBean {
        private int id;
        private String name;
        private String ordernum;
        private long starttime;
        private long endtime;
        private UserBean user;
        private UserBean tuser;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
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

        public static class UserBean {
            private String account;
            private String number;
            private String username;
            private String timezone;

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

            public String getTimezone() {
                return timezone;
            }

            public void setTimezone(String timezone) {
                this.timezone = timezone;
            }
        }
    }
}
