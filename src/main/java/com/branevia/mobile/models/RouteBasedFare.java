/*
 * Describes a route-priced fare as a tree read from JSON. The fare holds routes, and each route
 * has one start stop. Each stop lists end stops of the same Stop type, along with its ticket id.
 * Names are kept as string keys, not display text.
 */
package com.branevia.mobile.models;

import com.google.gson.annotations.SerializedName;

public class RouteBasedFare {
    @SerializedName("id")
    String id;

    @SerializedName("name_string_key")
    String nameKey;

    public class Route {
        public class Stop {
            @SerializedName("id")
            String id;

            @SerializedName("name_string_key")
            String nameKey;

            @SerializedName("ticket_id")
            String ticketID;

            /**
             * Stop nests itself, so an end entry can carry its own end array to any depth.
             */
            @SerializedName("end")
            Stop[] end;

            public String getId() {
                return id;
            }

            public String getNameKey() {
                return nameKey;
            }

            public String getTicketID() {
                return ticketID;
            }

            public Stop[] getEnd() {
                return end;
            }
        }

        @SerializedName("start")
        Stop start;

        public Stop getStart() {
            return start;
        }
    }

    @SerializedName("routes")
    Route[] routes;

    public String getId() {
        return id;
    }

    public String getNameKey() {
        return nameKey;
    }

    public Route[] getRoutes() {
        return routes;
    }
}
