/*
 * Holds the upcoming meeting list that Gson fills by field name from the conferences answer.
 * sortDataBeanByTimeIncreasing reorders that list in place and does nothing when data is null.
 * UserBean is also used as the tuser type of the history records bean.
 */
package com.caldeno.minimeeting4android2;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Gson bean of /api/user/conferences.json. Times are in milliseconds.
 */
public class MeetingDataItem {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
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
                // Long.compare avoids overflow from subtracting millisecond values. Equal starts
                // return 0, and because Collections.sort is stable, such meetings keep their
                // received order.
                return Long.compare(o1.getStarttime(), o2.getStarttime());
            }
        });
    }

    /**
     * user and tuser share one type, UserBean, and either may be null if the answer omits it.
     */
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

        public String getName() {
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

        public UserBean getUser() {
            return user;
        }

        public UserBean getTuser() {
            return tuser;
        }

        public static class UserBean {
            private String account;
            private String number;
            private String username;
            private String timezone;

            public String getAccount() {
                return account;
            }

            public String getNumber() {
                return number;
            }

            public String getUsername() {
                return username;
            }

            public String getTimezone() {
                return timezone;
            }
        }
    }
}
