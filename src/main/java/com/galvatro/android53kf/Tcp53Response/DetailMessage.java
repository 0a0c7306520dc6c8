package com.galvatro.android53kf.Tcp53Response;

import com.galvatro.android53kf.SqlliteDB.Entities.MarketMessage;
import com.google.gson.Gson;

/**
 * One entry of a PDT message. The same keys fill a MarketMessage (the list row) and, for type
 * "0", a Tcp53VDTResponse (the detail with its comments).
 */
public class DetailMessage {
    private String id;
    private String dtid;
    private String company_id;
    private String type;
    private String title;
    private String content;
    private String url;
    private long time;
    private String image;
    private Tcp53VDTevaluationResponse[] comment;

    public String getType() {
        return type;
    }

    /** Returns null when the entry does not fit a MarketMessage. */
    public static MarketMessage castDetailMessageTomarketMessage(DetailMessage detail) {
        return cast(detail, MarketMessage.class);
    }

    /** Returns null when the entry does not fit a Tcp53VDTResponse. */
    public static Tcp53VDTResponse castDetailMessageToTcp53VDTResponse(DetailMessage detail) {
        return cast(detail, Tcp53VDTResponse.class);
    }

    private static <T> T cast(DetailMessage detail, Class<T> type) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(gson.toJsonTree(detail), type);
        } catch (Exception e) {
            return null;
        }
    }
}
