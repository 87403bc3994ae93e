/*
 * Gathers app-wide constants: request parameter keys, each followed by the string ids sent as its
 * values, plus a static Context stored by init and two lookups from ids to display names. A value
 * only means something next to its key, since groups reuse the same strings; for example "2" is
 * TYPE_VIDEO, TYPE_ID_XUEKE, XUE_DUAN_ID_XIAO_XUE and ORDER_BY_SORT. Every member is static.
 */
package com.velrevex.iexuetang.hd.xxwkt.bean;

import android.content.Context;
import android.os.Environment;

/**
 * 系统型的一些定值
 */

public class ValueConfig {

    //文件在sd卡中的存储路径
    public static final String FILE_ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/wyt/";

    /**
     * Stays null until init runs; being static, whatever Context is stored here is held for the
     * life of the class.
     */
    public static Context mContext;

    //HTTP请求成功
    public static final String RESULT_STATE_OK = "200";

    //分页参数
    public static final String CURR = "curr";
    /**
     * LIMITS is the page size paired with CURR; DetailCatalogActivity sends CURR "1" with
     * Integer.MAX_VALUE to fetch a whole list in one page, and "6" in its play request.
     */
    public static final String LIMITS = "limits";
    public static final String PAGE = "page";//page=1第一页。

    //课程列表的几种类型
    public static final String TYPE = "type";
    public static final String TYPE_LESSON = "1";//课件
    public static final String TYPE_VIDEO = "2";//视频
    public static final String TYPE_LINK = "3";//外链

    //模块id
    public static final String TYPE_ID = "type_id";
    public static final String TYPE_ID_XUEDUAN = "1";
    public static final String TYPE_ID_XUEKE = "2";
    public static final String TYPE_ID_NIANJI = "3";


    //学段id
    public static final String XUE_DUAN_ID = "xueduan_id";
    /**
     * Values for XUE_DUAN_ID; getXueDuanName gives a name for exactly these three.
     */
    public static final String XUE_DUAN_ID_XIAO_XUE = "2";
    public static final String XUE_DUAN_ID_CHU_ZHONG = "3";
    public static final String XUE_DUAN_ID_GAO_ZHONG = "4";

    //学科id
    public static final String XUE_KE_ID = "xueke_id";
    public static final String XUE_KE_ID_CHINESE = "27";
    public static final String XUE_KE_ID_MATHEMATICS = "28";
    public static final String XUE_KE_ID_ENGLISH = "29";
    public static final String XUE_KE_ID_SCIENCE = "37";

    //年级id
    public static final String NIAN_JI_ID = "nianji_id";
    public static final String NIAN_JI_ID_1 = "8";
    public static final String NIAN_JI_ID_2 = "9";
    public static final String NIAN_JI_ID_3 = "10";
    public static final String NIAN_JI_ID_4 = "11";
    public static final String NIAN_JI_ID_5 = "12";
    public static final String NIAN_JI_ID_6 = "13";

    //专题id
    public static final String ZHUAN_TI_ID = "zhuanti_id";
    /**
     * Values for ZHUAN_TI_ID; XIAO_SHENG_CHU below uses the same id space and is the third id
     * getZhuanTiName knows.
     */
    public static final String ZHUAN_TI_ID_KE_XUE_DONG_MAN = "1";//科学动漫
    public static final String ZHUAN_TI_ID_AO_SHU = "2";//奥数课堂
    public static final String ZHUAN_TI_ID_BI_KAO_DIAN = "7";//必考点

    //小升初专题
    public static final String ZHUAN_TI_ID_XIAO_SHENG_CHU = "24";//小升初


    //学期id
    public static final String XUE_QI_ID = "xueqi_id";
    public static final String XUE_QI_ID_SHANG = "74";//上
    public static final String XUE_QI_ID_XIA = "75";//下
    public static final String XUE_QI_ID_ALL = "76";//全部

    //图标同步（一到六年级）与中学同步
    public static final String PRODUCT_ID = "product_id";
    /**
     * Values of PRODUCT_ID; the six grade constants run from "3" to "8", while the requests in
     * DetailCatalogActivity send getProductID() instead.
     */
    public static final String PRODUCT_ID_TBXX_ALL = "1";//图片同步(通用)
    public static final String PRODUCT_ID_ZXXTB = "9";//中学同步
    public static final String PRODUCT_ID_TBXX_GRADE1 = "3";//一年级
    public static final String PRODUCT_ID_TBXX_GRADE2 = "4";//二年级
    public static final String PRODUCT_ID_TBXX_GRADE3 = "5";//三年级
    public static final String PRODUCT_ID_TBXX_GRADE4 = "6";//四年级
    public static final String PRODUCT_ID_TBXX_GRADE5 = "7";//五年级
    public static final String PRODUCT_ID_TBXX_GRADE6 = "8";//六年级
    public static final String PRODUCT_ID_IE_XUE_TANG = "13";


    public static final String UID = "uid";

    public static final String COURSE_ID = "course_id";

    //排序
    public static final String ORDER_BY = "order_by";
    /**
     * Values of ORDER_BY; DetailCatalogActivity's play request sends the literal "2", the same
     * string as ORDER_BY_SORT.
     */
    public static final String ORDER_BY_RESOURCE_ID = "1";//资源ID
    public static final String ORDER_BY_SORT = "2";//排序
    public static final String ORDER_BY_UPLOAD_TIME = "3";//上传时间
    public static final String ORDER_BY_UPDATE_TIME = "4";//更新时间

    public static final String MODULE_ID = "module_id";
    public static final String MODULE_ID_TONG_BU_MING_SHI_SHI_PING = "98";//同步名师视频

    /**
     * Private, so the class is never instantiated.
     */
    private ValueConfig() {
    }

    /**
     * 应用启动时获取全局的context，给全局使用
     *
     * @param context ApplicationContext
     */
    public static void init(Context context) {
        // Must run before any code reads mContext; a later call replaces the stored context.
        mContext = context;
    }

    /**
     * 学段name
     *
     * @param xueDuanID 学段id
     * @return 学段名字
     */
    public static String getXueDuanName(String xueDuanID) {
        // Switching on a String calls hashCode on it, so a null id throws NullPointerException;
        // any id other than the three stage constants gives an empty string, e.g. "5" returns "".
        switch (xueDuanID) {
            case XUE_DUAN_ID_XIAO_XUE:
                return "同步小学";
            case XUE_DUAN_ID_CHU_ZHONG:
                return "同步中学";
            case XUE_DUAN_ID_GAO_ZHONG:
                return "同步高中";
            default:
                return "";
        }
    }

    /**
     * 专题ID获取专题名字
     *
     * @param zhuanTiID 专题id
     * @return 专题名字
     */
    public static String getZhuanTiName(String zhuanTiID) {
        // Same null rule as getXueDuanName; ZHUAN_TI_ID_BI_KAO_DIAN ("7") has no case, so it
        // yields an empty string.
        switch (zhuanTiID) {
            case ZHUAN_TI_ID_KE_XUE_DONG_MAN:
                return "科学动漫";
            case ZHUAN_TI_ID_AO_SHU:
                return "奥数课堂";
            case ZHUAN_TI_ID_XIAO_SHENG_CHU:
                return "小升初";
            default:
                return "";
        }
    }


    public static final String TERMINAL_ID_APP = "2";
    public static final String TERMINAL_ID_HD = "3";
    public static final String TERMINAL_ID_TV = "4";

    /**
     * 频道id
     */
    public static final String CHANNEL_ID = "CHANNEL_ID";
    /**
     * 默认频道
     */
    public static final String CHANNEL_ID_DEFAULT = "2";
    /**
     * 中国移动
     */
    public static final String CHANNEL_ID_DANG_BEI = "2";

    /**
     * 万有趣商店
     */
    public static final String CHANNEL_ID_WYT_SHOP = "26";

    /**
     * 返回产品id
     *
     * @return 产品id
     */
    public static String getProductID() {
        // Always the fixed string "14", whatever the channel or terminal; both the catalog request
        // and the play request send it as PRODUCT_ID.
        return "14";
    }


    /**
     * 支付方式id
     */
    public static final String PAYMENT_TYPE = "PAYMENT_TYPE";
    /**
     * 默认支付方式
     */
    public static final String PAYMENT_TYPE_DEFAULT = "1";

    //用于提交订单时的接口传参
    public static final String PID = "pid";
    public static final String OUT_TRADE_NO = "out_trade_no";
    public static final String SUBJECT_ID = "subject_id";

    /**
     * 年级的
     */
    public static final int CLASS_LEVEL_TBXX_ALL = 0;
    /**
     * These ints run 0 to 7 and then jump to 10, so they are not a contiguous range for indexing
     * an array.
     */
    public static final int CLASS_LEVEL_TBXX_1 = 1;
    public static final int CLASS_LEVEL_TBXX_2 = 2;
    public static final int CLASS_LEVEL_TBXX_3 = 3;
    public static final int CLASS_LEVEL_TBXX_4 = 4;
    public static final int CLASS_LEVEL_TBXX_5 = 5;
    public static final int CLASS_LEVEL_TBXX_6 = 6;
    public static final int CLASS_LEVEL_ZXXTB = 7;
    public static final int CLASS_LEVEL_IE_XUE_TANG = 10;
}
