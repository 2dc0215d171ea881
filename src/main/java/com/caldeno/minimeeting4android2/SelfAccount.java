/*
 * Holds the login answer that Gson fills by field name: the account, token, usersig, username and
 * number of the signed-in user, all nested under data.
 */
package com.caldeno.minimeeting4android2;

/**
 * Gson bean of the login answer.
 */
public class SelfAccount {
    /**
     * Null when the answer has no data object, so callers must check it before reading the fields.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String account;
        private String token;
        private String usersig;
        private String username;
        private String number;

        public String getAccount() {
            return account;
        }

        public String getToken() {
            return token;
        }

        public String getUsersig() {
            return usersig;
        }

        public String getUsername() {
            return username;
        }

        public String getNumber() {
            return number;
        }

    }
}
