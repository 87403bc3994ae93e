/*
 * Builds membership-expiry reminder texts: getTimeData compares an expiry timestamp in seconds
 * with the start of today and picks a message by the whole days left. The date fields are set once
 * when an instance is created, so that instance keeps measuring from that day.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
    public static void main(String[] args) {
        System.out.println("Hello World!");

    }

    /**
     * Seconds in a day, the divisor for remaining days; oneDayTime holds the same value.
     */
    public static final long dayTime = 24*60*60;// 一天秒数

    /**
     * 一天的时间秒数
     */
    public static final long oneDayTime =  24 * 60 * 60;// 一天秒数

    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式

    /**
     * Today's date as text, taken once at construction; parsing it back with df gives local
     * midnight.
     */
    String date = df.format(new Date());// new Date()为获取当前系统时间

    /**
     * 根据 到期时间 展示内容
     *
     */
    private String getTimeData(String end_time,boolean isVip,String end_time_str) throws ParseException {

        // Long.decode also accepts hex or octal prefixes; a non-numeric value throws
        // NumberFormatException.
        Long end_time_long = Long.decode(end_time);
        String day = "温馨提示：打赏买个会员呗，您的鼓励是我们前进的动力。";
        //获取当前时间（秒）
        long time_second = df.parse(date).getTime();
        time_second = time_second / 1000 ;
        //到期时间 减去当前时间 得到剩余秒数，除以 dayTime 为剩余天数
        long result_time = end_time_long - time_second;
        // Integer division truncates toward zero, so up to a day past expiry still gives 0 and
        // lands in the today branch; only a full day or more past counts as expired.
        if(result_time/dayTime < 0){
            //已过期
            day = isVip ? "温馨提示：您的会员已过期，续费个会员呗，我们会更加努力的。" : "温馨提示：打赏买个会员呗，您的鼓励是我们前进的动力。";

        }else if((result_time/dayTime) < 1)
        {
            day = "温馨提示：你的会员今天就要到期了，你要离开我们了吗？";

            //剩余 15 天以内
        }else if(15 > (result_time/dayTime) && (result_time/dayTime) >= 1)
        {
            // E.g. 3 * 86400 + 100 seconds left divides to 3, so the text says 3 days.
            int number = (int)(result_time/dayTime);
            day = "温馨提示：你的会员"+number+"天后到期，请及时续费以免影响使用。";

            //剩余 15 到 30 天
        }else if(30 > (result_time/dayTime) && (result_time/dayTime) >= 15)
        {
            int number = (int)(result_time/dayTime);
            day = "温馨提示：你的会员"+number+"天后到期，请及时续费哟。";

        }else if((result_time/dayTime) >= 30)
        {
            day = "温馨提示：您的会员于"+end_time_str+"截止，享受更多服务和优惠赶紧关注我们的公众号吧。";
        }
        return  day;


    }


}
