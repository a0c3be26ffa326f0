/*
 * Holds the server root address, the endpoint paths that requests append to it, cache key names
 * and a debug switch. Most API_ values are paths relative to URL_ROOT, so a request URL is built
 * as URL_ROOT plus the path; the two storage entries are complete URLs instead.
 */
package com.ralsatix.coach;

public class Constants {

    /**
     * URL_ROOT is public and not final, so it can be reassigned at runtime, and every URL built
     * afterwards uses the new root. It is set through getRootUrl before URL_ROOT_OFFICIAL appears
     * in the text. This still yields the literal, because a static final String constant is
     * inlined at compile time rather than read from a field that is still unset.
     */
    public static String URL_ROOT = getRootUrl();
    // 生产环境
    public static final String URL_ROOT_OFFICIAL = "https://api.coach-app.example/api/coach/";

    public static final String API_USER_GET_VERIFICATION_CODE = "user/phoneVerification";
    public static final String API_USER_LOGIN = "user/login";
    public static final String API_USER_LOGOUT = "user/logout";
    public static final String API_USER_INFO = "user/userinfo";
    public static final String API_USER_SUGGESTION = "user/feedback";
    public static final String API_GET_SHARE_DATA = "user/invitation";
    public static final String API_INVITE_RECORD = "user/invitedRecord";
    public static final String API_MESSAGE_LIST = "user/message";
    public static final String API_DELETE_MESSAGE = "user/delMessage";
    public static final String API_EDIT_MESSAGE = "user/editMessage";
    /**
     * These two are full URLs, so prefixing them with URL_ROOT would produce a broken address.
     */
    public static final String API_GET_FILE_UPLOAD_TOKEN = "https://api.coach-app.example/storage/token";
    public static final String API_GET_UPLOAD_SUCCESS_FILE_URL = "https://api.coach-app.example/storage/url";
    public static final String API_EDIT_USER_INFO = "user/editinfo";
    public static final String API_GET_PHOTO_LIST = "user/photoList";
    public static final String API_POST_PHOTO = "user/postPhoto";
    public static final String API_DELETE_PHOTO = "user/delPhoto";
    public static final String API_GET_CERTIFICATE_LIST = "user/certificates";
    public static final String API_GET_CERTIFICATES_TYPE = "user/certificatTypes";
    public static final String API_SUBMIT_CERTIFICATES = "user/submitCertificat";
    public static final String API_DEFAULT_TAGS = "user/defTages";
    public static final String API_EDIT_NOTIFY = "user/editNotices";
    public static final String API_REMIND_NOTIFY = "user/notices";

    public static final String API_GET_COURSE_TYPE = "course/courseTypes";

    public static final String API_GET_STUDENT_LIST = "student/studentList";
    public static final String API_ADD_STUDENT = "student/addStudent";
    public static final String API_EDIT_STUDENT = "student/editStudent";
    public static final String API_DELETE_STUDENT = "student/delStudent";
    public static final String API_STUDENT_INFO = "student/studentInfo";
    public static final String API_DELETE_STUDENT_MANAGE_COURSE = "course/delCourse";

    public static final String API_COURSE_LIST = "course/courseList";
    public static final String API_COURSE_INFO = "course/courseInfo";
    public static final String API_ADD_OR_EDIT_COURSE = "course/editCourse";
    public static final String API_COURSE_UPDATE = "course/updateCourses";

    public static final String API_ADD_COURSE_TYPE = "course/addCourseType";
    public static final String API_EDIT_COURSE_TYPE = "course/editCourseType";
    public static final String API_DELETE_COURSE_TYPE = "course/delCourseType";
    public static final String API_UPDATE_APP_VERSION = "user/andiodEdition";
    public static final String API_REGISTER_PUSH = "user/registrationPush";
    public static final String WE_CHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String API_DEVICE_CONFIG = "user/deviceConfig";
    public static final String API_INPUT_INVITE_CODE = "user/useInvitation";

    /**
     * 购买短信
     */
    public static final String API_GET_BUY_SMS_CHARGE = "user/androidSmsPayProof";
    public static final String API_BUY_SMS_SUCCESS_VALID = "user/androidSmsPayValid";

    /**
     * 刷新token
     */
    public static final String API_REFRESH_TOKEN = "user/refresh-token";

    /**
     * 命名空间
     */
    public static final String KEY_MESSAGE_LIST_SAVE_IN_CACHE = "messageListInCache";
    /**
     * Key strings must stay distinct from one another, or two lists would be saved under the same
     * name.
     */
    public static final String KEY_COURSE_TYPE_SAVE_IN_CACHE = "courseTypeInCache";
    public static final String KEY_STUDENT_LIST_SAVE_IN_CACHE = "studentListInCache";

    /**
     * Private and never reassigned in this class, so isDebugMode always returns true.
     */
    private static boolean DEBUG_MODE = true;

    public static boolean isDebugMode() {
        return DEBUG_MODE;
    }

    public static String getRootUrl() {
        // Returns only the production root, so URL_ROOT starts as URL_ROOT_OFFICIAL.
        return URL_ROOT_OFFICIAL;
    }
}
