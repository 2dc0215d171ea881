/*
 * Checks the records cleanup chain on two pages parsed by Gson. page wraps record JSON in a
 * code/data envelope, where Gson ignores the code key because the bean has no such field. record
 * builds one meeting whose resources are all of type 2, and objectIds lists a record's ids for
 * comparison. The test merges the pages, trims, folds and sorts, then checks the order and the
 * joined resources.
 */
package com.caldeno.minimeeting4android2;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CRCMeetingRecordsDataTest {
    private static CRCMeetingRecordsData page(String records) {
        return new Gson().fromJson("{\"code\":0,\"data\":[" + records + "]}", CRCMeetingRecordsData.class);
    }

    /**
     * Passing no ids yields "resources":[], which parses to an empty list, unlike a record with no
     * resources key, which leaves the list null.
     */
    private static String record(String ordernum, long start, String... objectIds) {
        StringBuilder resources = new StringBuilder();
        for (String id : objectIds) {
            resources.append(resources.length() == 0 ? "" : ",")
                    .append("{\"resourceType\":2,\"objectId\":\"").append(id).append("\"}");
        }
        return "{\"ordernum\":\"" + ordernum + "\",\"starttime\":" + start
                + ",\"resources\":[" + resources + "]}";
    }

    private static List<String> objectIds(CRCMeetingRecordsData.DataBean record) {
        List<String> ids = new ArrayList<>();
        for (CRCMeetingRecordsData.DataBean.ResourcesBean r : record.getResources()) {
            ids.add(r.getObjectId());
        }
        return ids;
    }

    @Test
    public void pagesMergeThenEmptyAndRepeatedRecordsGoAndNewestComesFirst() {
        CRCMeetingRecordsData data = page(record("A", 100, "a1") + "," + record("B", 300, "b1", "b2"));
        // C has an empty resource list, D has no resources key at all, and B appears again with b2
        // repeated and b3 new.
        data.merge(page(record("C", 200) + "," + record("B", 300, "b2", "b3")
                + ",{\"ordernum\":\"D\",\"starttime\":400}"));

        data.trimEmptyRecords();
        data.trimSameConferenceAndResources();
        data.sortStartTimeDescending();

        // C and D are trimmed away, the second B is folded into the first to give b1,b2,b3, and
        // the descending sort puts B at 300 before A at 100.
        assertEquals(2, data.getData().size());
        assertEquals("B", data.getData().get(0).getOrdernum());
        assertEquals(java.util.Arrays.asList("b1", "b2", "b3"), objectIds(data.getData().get(0)));
        assertEquals("A", data.getData().get(1).getOrdernum());
    }
}
