/*
 * Gathers shared constants: sensor sample sizes, motion and kick-style identifiers, conversion
 * divisors, file prefixes, JSON keys and values, HTTP method names, form field names and values
 * for a token request, and service endpoints. Several values duplicate fields in FootballPreFilter
 * and AppConstants. Three fields are static but not final and can be reassigned at runtime.
 */
package io.daldebex.router;

public class Constants {
    public static final int SENSOR_ID_ADDITION = 20863;
    public static final int MAX_ID_SENSOR_ID = 86398;

    public static final int INVALID_IDENT = -1;

    public static final int SZ_SINGLE_SHOT = 8; // sample size in bytes
    public static final int SZ_AXINT_VALUE = 12; // sample size in bytes
    public static final int SZ_SENSOR_VALUE = 24; // sample size in bytes

    public static final byte ACCGYRO_XYZ_AVG_IDENT = 1;
    public static final byte PARAMTYPE_STEP_LEN = 4;
    /**
     * FootballPreFilter checks its own SINGLE_SAMPLE_PARAM_LENGTH, so reassigning this one does
     * not change its shot check.
     */
    public static int SINGLE_SAMPLE_PARAM_TYPE = 8;
    public static int SINGLE_SAMPLE_PARAM_LENGTH = 26;

    public static final double KICK_SPEED_THRESHOLD_1 = 700;

    public static final int STEP_RIGHT = 17;
    public static final int STEP_LEFT = 20;
    public static final int ONE_SHOT_IDENT = 77;

    public static final int SHOT_STYLE_NONE =0;

    /**
     * Right-foot kick styles occupy 1..3; adding SHOT_LR_OFFSET (4) maps each one to its left-foot
     * counterpart in 5..7, and 0 means no style.
     */
    public static final int R_SHOT_INNER =1;
    public static final int R_SHOT_CHEST =2;
    public static final int R_SHOT_OUTER =3;

    public static final int L_SHOT_INNER =5;
    public static final int L_SHOT_CHEST =6;
    public static final int L_SHOT_OUTER =7;

    public static final int SHOT_LR_OFFSET = 4; // left offset


    /**
     * Divisors for raw acceleration and gyro counts; e.g. 2048 / REAL_ACC_DIV gives 2.0.
     */
    public static final double REAL_ACC_DIV = 1024.0;
    public static final double REAL_GYRO_DIV = 8.192;

    /**
     * FootballPreFilter declares its own mutable SHOT_DROP_THRESHOLD; the two fields are separate.
     */
    public static double SHOT_DROP_THRESHOLD = 300; // kick drop threshold

    public static final String CAPTURE_FILE_PREFIX = "captured_";

    public static final String DATALOG_FILE_PREFIX = "datalog_";
    public static final String UPLOAD_FILE_PREFIX = "upload_";

    public static final String JSON_PHONE = "phone";
    public static final String JSON_PHONE_TYPE = "android";
    public static final String JSON_MOT_ARRAY_NAME = "movements";
    public static final String JSON_MOT_INDICATOR = "mov";
    public static final String JSON_LIB_PART = "library";
    public static final String JSON_SENSOR_PART = "sensor";
    public static final String JSON_REQ_PROPERTY = "application/json";
    public static final String JSON_SOCCER_URN = "urn:brirera:soccer:2";

    public static final String UPLOAD_METHOD = "POST";
    public static final String CURRENT_TOKEN_METHOD = "POST";

    /**
     * HTTP Bearer scheme prefix with its trailing space, so a token can be appended directly.
     */
    public static final String AUTH_PREFIX = "Bearer ";

    public static final String TEST_USERNAME = "test.user@mail.example";
    public static final String TEST_PASSWORD = "YOUR_TEST_PASSWORD";
    public static final String CLIENT_ID_VALUE = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET_VALUE = "YOUR_CLIENT_SECRET";
    /**
     * A password grant type sent with these username, password, client and scope fields follows
     * the OAuth 2.0 resource-owner password flow.
     */
    public static final String GRANT_TYPE_VALUE = "password";
    public static final String SCOPE_VALUE = "brirera_player_api openid profile";

    public static final String PROP_USER = "username";
    public static final String PROP_PWD = "password";
    public static final String PROP_CLIENT_ID = "client_id";
    public static final String PROP_CLIENT_SECRET = "client_secret";
    public static final String PROP_GRANT_TYPE = "grant_type";
    public static final String PROP_SCOPE = "scope";

    public static final String DEFAULT_TOKEN_URL = "https://api.router.example:3000/user/authenticate";
    public static final String TOKEN_URL = " https://api.router.example:3000/connect/token";
    public static final String UPLOAD_URL = "https://api.router.example:3000/movement";
    /**
     * The test upload endpoint is the same as the production one.
     */
    public static final String UPLOAD_URL_TEST = UPLOAD_URL;
}
