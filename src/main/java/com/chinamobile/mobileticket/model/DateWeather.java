package com.chinamobile.mobileticket.model;

/**
 * Plain holder: the strings start as null and week_int starts as 0.
 */
public class DateWeather {

    //日期
    public String date;
    //星期
    public String day;
    //年
    public String year;
    //月日
    public String monthDay;
    //星期几（1 为星期日）
    public int week_int;
    //城市
    public String city;
    //天气
    public String weather;
    //气温
    public String temp;
    //风力
    public String windForce;
    //风向
    public String windDirection;
    //农历
    public String chinese_canlander;
    //节气
    public String solar_terms;

}
