/*
 * Holds the app's shared constants: server path templates for the REST API, web views and OpenID
 * Connect, keys and request/result codes, role names with the arrays that group them, and small
 * enums for roles, connection type, stream priority and media type. Paths come in two forms. Some
 * are absolute paths. Others are base URLs ending in a slash, paired with relative request
 * templates whose %s placeholders String.format fills in order. Nothing here holds state, but for
 * the role arrays the final modifier fixes only the array reference, not its elements.
 */
package com.tellelin.android.csts;

public class Csts {
    /**
     * Result codes 2, 100 and 101 are distinct from each other, so code comparing a returned
     * result code can tell them apart by value alone.
     */
    public static final int ACTIVITY_RESULT_MEMORY_RELEASED = 2;
    /**
     * Application identifiers are plain upper-case strings, and any match with equals is
     * case-sensitive, so "heatmap" would not equal APPLICATION_HEATMAP.
     */
    public static final String APPLICATION_HEATMAP = "HEATMAP";
    public static final String APPLICATION_OCCUPANCY = "OCCUPANCY_ESTIMATOR";
    public static final String APPLICATION_PEOPLE_COUNTER = "PEOPLE_COUNTER";

    /**
     * Alarm-zone paths are absolute rather than relative to a base constant and take one %s each;
     * String.format(ALARM_ZONES_WS_ARM, 7) gives /vms-portal/vms-api/v1/admin/alarmzones/7/arm.
     */
    public static final String ALARM_ZONES_WS_ARM = "/vms-portal/vms-api/v1/admin/alarmzones/%s/arm";

    public static final String ALARM_ZONES_WS_DISARM = "/vms-portal/vms-api/v1/admin/alarmzones/%s/disarm";
    public static final String ALARM_ZONES_WS_SCHEDULE = "/vms-portal/vms-api/v1/admin/alarmzones/%s/on-schedule";

    /**
     * Unlike the admin alarm-zone paths, here the placeholder fills the sites segment:
     * String.format(ALARM_ZONES_WS_SITES, 3) gives /vms-portal/vms-api/v1/sites/3/alarmzones.
     */
    public static final String ALARM_ZONES_WS_SITES = "/vms-portal/vms-api/v1/sites/%s/alarmzones";

    /**
     * The %s lands in a query-string value, and String.format inserts it without URL encoding, so
     * the argument must already be a plain value such as a numeric id.
     */
    public static final String ALARM_ZONES_WS_ZONES = "/vms-portal/vms-api/v1/admin/alarmzones/search-with-schedule-state?customerSiteId=%s";
    /**
     * The authorization, token and logout endpoints all sit under the PortalRealm realm and have
     * no host, so a server origin has to be prefixed before use.
     */
    public static final String AUTH_ENDPOINT = "/auth/realms/PortalRealm/protocol/openid-connect/auth";
    public static final String CAMERAS_SEARCH_WS_REST_URL = "/vms-portal/vms-api/v1/cameras/search/";
    /**
     * Camera request templates have no leading slash and rely on the trailing slash of
     * CAMERAS_WS_REST_URL; CAMERAS_WS_REST_URL + String.format(CAMERAS_WS_START_RECORDING, 12)
     * gives /vms-portal/vms-api/v1/cameras/start-recording/12.
     */
    public static final String CAMERAS_WS_ACTIVATE_OUTPUT_REQUEST = "activate-output/%s";
    public static final String CAMERAS_WS_AUDIO_OUTPUT_URL_REQUEST = "audio/%s/output/url";
    /**
     * Three placeholders are filled in order, so String.format(CAMERAS_WS_LIVE_STREAM, "a", "b",
     * "c") gives live-stream/a/b/c. Too few arguments throw MissingFormatArgumentException, and
     * extra ones are silently ignored.
     */
    public static final String CAMERAS_WS_LIVE_STREAM = "live-stream/%s/%s/%s";
    public static final String CAMERAS_WS_OVERLAY_REQUEST = "overlay/%s";
    public static final String CAMERAS_WS_PERMANENT_RECORD = "permanent-record";
    /**
     * This one starts with a slash, so it goes after CAMERAS_WS_PERMANENT_RECORD to give
     * permanent-record/stream; appended to a slash-ending base it would yield a double slash.
     */
    public static final String CAMERAS_WS_PERMANENT_RECORD_STREAM = "/stream";
    /**
     * Five placeholders: one path segment first, then the x coordinate, y coordinate, image width
     * and image height query values, in that order.
     */
    public static final String CAMERAS_WS_PTZ_CENTER = "center/%s?xCoordinate=%s&yCoordinate=%s&imageWidth=%s&imageHeight=%s";
    /**
     * The move template takes a path segment and then two speeds, while the zoom template below
     * takes a path segment and one speed.
     */
    public static final String CAMERAS_WS_PTZ_MOVE = "continuouspantiltmove/%s?panspeed=%s&tiltspeed=%s";
    public static final String CAMERAS_WS_PTZ_ZOOM = "continuouszoommove/%s?zoomspeed=%s";
    public static final String CAMERAS_WS_REST_URL = "/vms-portal/vms-api/v1/cameras/";
    public static final String CAMERAS_WS_START_RECORDING = "start-recording/%s";
    public static final String CAMERAS_WS_STOP_RECORDING = "stop-recording/%s";
    public static final String CAMERAS_WS_TIMELINE = "timeline";
    /**
     * Customer request names have no placeholders and are appended as-is after the trailing slash
     * of CUSTOMER_WS_REST_URL.
     */
    public static final String CUSTOMER_WS_ACTIVABLE_SCENARIOS_REQUEST = "activables-scenarios";
    public static final String CUSTOMER_WS_CUSTOMERS_GROUPS_TREE_REQUEST = "groupstree";
    public static final String CUSTOMER_WS_CUSTOMERS_VIEW_IMAGE_ACCESS_REQUEST =
            "customers-with-view-images-access";
    public static final String CUSTOMER_WS_CUSTOMERS_WITH_ALARM_ZONES =
            "customers-with-alarm-zones";
    public static final String CUSTOMER_WS_REST_URL = "/vms-portal/vms-api/v1/customers/";
    public static final String DIRECT_ACCESS_CONN_TYPE_KEY = "DIRECT_ACCESS_CONN_TYPE_KEY";
    public static final int FILTER_ACTIVITY_RESULT_CODE = 100;
    /**
     * Each FILTER key string is identical to its constant name; readers and writers must use the
     * same constant for a value to be found.
     */
    public static final String FILTER_CUSTOMER_ID_KEY = "FILTER_CUSTOMER_ID_KEY";
    public static final String FILTER_CUSTOMER_NAME_KEY = "FILTER_CUSTOMER_NAME_KEY";
    public static final String FILTER_GROUPS_KEY = "FILTER_GROUPS_KEY";
    /**
     * The history template takes one path segment and then a begin date and an end date for the
     * query, in that order.
     */
    public static final String HEATMAP_WS_HISTORY_REQUEST = "history/%s?beginDate=%s&endDate=%s";
    public static final String HEATMAP_WS_REST_URL = "/vms-portal/vms-api/app/v1/heatmap/";
    public static final String HEATMAP_WS_INTERVALS_REQUEST = "intervals/%s";
    public static final String LOGOUT_ENDPOINT = "/auth/realms/PortalRealm/protocol/openid-connect/logout";
    /**
     * Takes seven placeholders, while PEOPLE_COUNTER_URI takes six because it has no
     * occupancyColorHex, so their argument lists are not interchangeable. Everything after '#',
     * including ?access_token=, is the URL fragment, which browsers do not send to the server.
     */
    public static final String OCCUPANCY_URI =
            "/vms-webview/peopleCounterApp/index.html#/cameraId/%s/inColorHex/%s/outColorHex/%s/occupancyColorHex/%s/resolutionMs/%s/refDate/%s?access_token=%s";
    public static final String OCCUPANCY_WS_REST_URL =
            "/vms-portal/vms-api/app/v1/occupancy/realtime/";
    public static final String OPENID_CLIENTID = "YOUR_OPENID_CLIENT_ID";
    /**
     * Under OpenID Connect, prompt=consent asks the authorization server to show its consent
     * screen even if consent was given before.
     */
    public static final String OPENID_PROMPT = "consent";
    public static final String OPENID_REDIRECT = "com.example.tellelin://redirect";
    /**
     * Under OpenID Connect, the offline_access scope requests a refresh token that works while the
     * user is not present.
     */
    public static final String OPENID_SCOPE = "offline_access";
    public static final String PEOPLE_COUNTER_URI =
            "/vms-webview/peopleCounterApp/index.html#/cameraId/%s/inColorHex/%s/outColorHex/%s/resolutionMs/%s/refDate/%s?access_token=%s";
    public static final String PEOPLE_COUNTER_WS_REALTIME_REQUEST = "realtime/%s";
    public static final String PEOPLE_COUNTER_WS_REST_URL =
            "/vms-portal/vms-api/app/v1/peoplecounter/";
    public static final int PLAYER_ACTIVITY_RESULT_CODE = 101;
    public static final boolean PTZ_SHOWCASE_ENABLED_DEFAULT = true;
    public static final String PTZ_SHOWCASE_ENABLED_KEY = "PTZ_SOWCASE_ENABLED_KEY";
    public static final String PUSH_DEVICE_ID_KEY = "PUSH_DEVICE_ID_KEY";
    public static final String PUSH_WS_REST_URL = "/vms-portal/vms-api/v1/push/";
    /**
     * Push templates put the placeholder first: PUSH_WS_REST_URL +
     * String.format(PUSH_WS_UNREGISTER, "abc") gives /vms-portal/vms-api/v1/push/abc/unregister.
     */
    public static final String PUSH_WS_UNREGISTER = "%s/unregister";
    public static final String PUSH_WS_UPDATE_SETTINGS = "%s/notification";
    public static final String RECORD_WS_REST_URL = "/vms-portal/vms-api/v1/records/";
    public static final String RECORD_WS_STREAM = "stream";
    /**
     * Client registration uses the master realm, not PortalRealm like the other auth endpoints.
     */
    public static final String REG_ENDPOINT = "/auth/realms/master/clients-registrations/openid-connect";
    public static final int REQUEST_CONTACTS = 0;
    /**
     * No VP_ROLE constant and no ROLES_WITH array contains this role, so
     * VP_ROLE.get("alarm_zone_user") returns ROLE_UNKNOWN.
     */
    public static final String ROLE_ALARM_ZONE_USER = "alarm_zone_user";
    ///////////////////////////////
    //////////// ROLES ////////////
    ///////////////////////////////
    public static final String ROLE_GLOBAL_ADMINISTRATOR = "global_administrator";
    public static final String ROLE_GROUP_ADMINISTRATOR = "group_administrator";
    public static final String ROLE_LIVE_VIEWER = "live_viewer";
    public static final String ROLE_OPERATOR = "operator";
    public static final String ROLE_SUPER_OPERATOR = "super_operator";
    public static final String ROLE_VIEWER = "viewer";
    /**
     * Scenario templates also lead with the placeholder: SCENARIO_WS_REST_URL +
     * String.format(SCENARIO_WS_TOGGLE_REQUEST, 5) gives
     * /vms-portal/vms-api/v1/scenarios/5/toggle.
     */
    public static final String SCENARIO_WS_ACTIVATE_REQUEST = "%s/activate";
    public static final String SCENARIO_WS_DEACTIVATE_REQUEST = "%s/deactivate";
    public static final String SCENARIO_WS_GET_ACTIVABLES_REQUEST = "activables";
    public static final String SCENARIO_WS_REST_URL = "/vms-portal/vms-api/v1/scenarios/";
    public static final String SCENARIO_WS_TOGGLE_REQUEST = "%s/toggle";
    public static final int SERVER_TIMEOUT = 20;
    public static final String SNAPSHOT_WS_GET_RECORD_EVENT_REQUEST = "recordEvents/%s.jpg";
    public static final String SNAPSHOT_WS_GET_SNAPSHOT_REQUEST = "snapshot/%s/%s";
    /**
     * This template has no placeholder, so the id is concatenated straight after it: appending 9
     * gives thumbnail?cameraId=9.
     */
    public static final String SNAPSHOT_WS_GET_THUMBNAIL_REQUEST = "thumbnail?cameraId=";
    public static final String SNAPSHOT_WS_REST_URL = "/vms-portal/vms-api/v1/snapshots/";
    /**
     * Lines sent on the socket end with carriage return plus line feed, not a bare newline.
     */
    public static final String SOCKET_NEWLINE_TERMINATOR = "\r\n";
    public static final String TAG_AGREEMENT_FRAGMENT = "AGREEMENT_FRAGMENT";
    public static final String TOKEN_ENDPOINT = "/auth/realms/PortalRealm/protocol/openid-connect/token";
    public static final String USER_PROFILE_WS_AUDIT_LOGIN = "auditlogin";

    public static final String USER_PROFILE_WS_AUDIT_LOGOUT = "auditlogout";
    public static final String USER_PROFILE_WS_CURRENT_USER = "current-user";
    /////////////////////////////////////
    //////////// REST API URLs ////////////
    ////////////////////////////////////
    public static final String USER_PROFILE_WS_REST_URL = "/vms-portal/vms-api/v1/userprofile/";
    public static final String VAPIX_MULAW_CODEC = "audio/axis-mulaw-128";
    /**
     * The role arrays nest: the super-operator array is contained in the operator array, which is
     * contained in the viewer array. group_administrator, live_viewer and alarm_zone_user appear
     * in none of them.
     */
    public static final String[] ROLES_WITH_OPERATOR_PERMISSIONS = {ROLE_OPERATOR,
            ROLE_GLOBAL_ADMINISTRATOR,
            ROLE_SUPER_OPERATOR};
    public static final String[] ROLES_WITH_SUPER_OPERATOR_PERMISSIONS = {ROLE_GLOBAL_ADMINISTRATOR
            ,
            ROLE_SUPER_OPERATOR};
    public static final String[] ROLES_WITH_VIEWER_PERMISSIONS = {ROLE_VIEWER,
            ROLE_OPERATOR,
            ROLE_GLOBAL_ADMINISTRATOR,
            ROLE_SUPER_OPERATOR};
    /**
     * The public URL constants spell this prefix out literally instead of building on these two
     * fields, so editing these does not change them.
     */
    private static final String WS_REST_API = "/vms-portal/vms-api/v1";
    private static final String WS_REST_APP_API = "/vms-portal/vms-api/app/v1";

    /**
     * Each constant carries its server role string in value; ROLE_UNKNOWN carries "unknown", which
     * no public ROLE constant uses.
     */
    public enum VP_ROLE {
        ROLE_GLOBAL_ADMINISTRATOR(Csts.ROLE_GLOBAL_ADMINISTRATOR),
        ROLE_SUPER_OPERATOR(Csts.ROLE_SUPER_OPERATOR),
        ROLE_GROUP_ADMINISTRATOR(Csts.ROLE_GROUP_ADMINISTRATOR),
        ROLE_OPERATOR(Csts.ROLE_OPERATOR),
        ROLE_VIEWER(Csts.ROLE_VIEWER),
        ROLE_LIVE_VIEWER(Csts.ROLE_LIVE_VIEWER),
        ROLE_UNKNOWN("unknown");
        public final String value;

        VP_ROLE(String value) {
            this.value = value;
        }

        /**
         * A linear scan with exact, case-sensitive equals, so "Viewer" maps to ROLE_UNKNOWN. A
         * null argument also ends there, because equals(null) is false. The method never returns
         * null, and the input "unknown" itself matches ROLE_UNKNOWN.
         */
        public static VP_ROLE get(String value) {
            for (VP_ROLE role : VP_ROLE.values())
                if (role.value.equals(value))
                    return role;
            return ROLE_UNKNOWN;
        }
    }

    public enum CommunicationType {
        BEST, LAN, WAN
    }

    /**
     * Each constant carries a lower-case wire name, which toString returns, so concatenation and
     * String.format produce "best_resolution" rather than the constant name.
     */
    public enum StreamPriority {
        CLOUD("cloud"), EDGE("edge"), BEST_RESOLUTION("best_resolution"), AUTO("auto");
        private String name;

        StreamPriority(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * name() and valueOf still use the constant form: valueOf("auto") throws
         * IllegalArgumentException, while valueOf("AUTO") returns AUTO.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    public enum MediaType {CAMERA, RECORD, EVENT}
}
