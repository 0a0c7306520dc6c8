/*
 * Formats millisecond timestamps as Chinese-labelled date strings, choosing the pattern from how
 * the timestamp's calendar date relates to today or to a previous timestamp. The public methods
 * compare year, month and day fields taken from Calendar and android.text.format.Time, then pass
 * the timestamp to the differentYear, differentMonth, differentDay or sameDay formatters, which
 * either fill a TextView or return the string. Those formatters share one SimpleDateFormat: each
 * one applies its pattern and formats right away, so those two steps must stay together on one
 * thread.
 */
package com.galvatro.android53kf.utils;

import android.content.Context;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 *处理时间
 */
public class TimerHelper {
	
    private static final String TAG = "TimerHelper";
    /**
     * The single instance, created on the first getInstance call.
     */
    private static TimerHelper timerHelper;
    /**
     * Replaced by whatever context the latest getInstance call passed in.
     */
    private static Context context;
    
    
    /**
     * Shared formatter for the instance methods; setTimePattern swaps its pattern before every
     * format call.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("" , Locale.SIMPLIFIED_CHINESE);
    
    /**间隔的分钟*/
    private static final int intervalMinute = 2;

    
    /**
     * Patterns chosen by the branch logic: full date for another year, month and day for another
     * day or month, and hours and minutes for today.
     */
    public static final String TimeYS = "yyyy-MM-dd HH:mm:ss";
    public static final String Time_YYYY_MMDD_HHmm = "yyyy年MM月dd日 HH:mm";
    public static final String Time_MMDD_HHmm = "MM月dd日 HH:mm";
    public static final String Time_HHmm = "HH:mm";
    public static final String Time_MMSS = "mm分ss秒";

    private TimerHelper(){}
    
    /**
     * Creates the instance only once, but overwrites the stored context on every call.
     */
    public static TimerHelper getInstance(Context cont) {
        if (timerHelper == null) {
            timerHelper = new TimerHelper();
        }
        context = cont ;
        return timerHelper;
    }
    /**获取时间:  年月日 时分秒*/
    public static String getTimeYS() {
    	// A new formatter per call, pinned to GMT+8 whatever the device zone is.
    	SimpleDateFormat dateFormater = new SimpleDateFormat(TimeYS);
		dateFormater.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		Date date = new Date();
		return dateFormater.format(date.getTime());
	}
    /**录音专用.获取 分秒 给定的时间戳  date 转化 */
    public static String setTime_MMSS(Long date) {
    	// Uses the device's default zone and shows only minutes and seconds, so a duration of an
    	// hour or more wraps: 3,725,000 ms (1 h 2 min 5 s) prints as "02分05秒".
    	SimpleDateFormat dateFormater = new SimpleDateFormat(Time_MMSS);
		return dateFormater.format(date);
	}
    
    private void setTimePattern(String pattern) { sdf.applyPattern(pattern); }
    
    /**
     * The long is boxed and handed to DateFormat.format(Object), which reads a Number as epoch
     * milliseconds.
     */
    private String setTimeData(long dateTime){return sdf.format(dateTime);}
    
    /**
     * Calendar in the device's default zone, so the fields compared below are local date and time.
     */
    private Calendar getCalendar(long date){
    	Calendar cal = Calendar.getInstance();
        Date date2 = new Date(date);
        cal.setTime(date2);
		return cal;
    }
    /**
     * 上一个时间 和 当前时间做比较.获取距离多少天
     * @param lastdate	上一个时间
     * @param date		当前时间
     * @param view		分四种情况  年,月,天,秒
     * @return
     */
    public boolean setTimeTextViewdate(long lastdate , long date  , TextView view){
    	// Stays false only when both timestamps fall on the same date and are too close in time;
    	// in that case the view is left untouched and no label is shown.
    	boolean isPass = false;
    	// The current date, used to decide whether the new timestamp is today.
    	Time nowTime = new Time();
        nowTime.setToNow();
        //老的.上一条记录
        Calendar lastCal = getCalendar(lastdate);
        //新的
        Calendar cal = getCalendar(date);
        
        if(  lastCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR) ){
        	 	if( lastCal.get(Calendar.MONTH) == cal.get(Calendar.MONTH) ){
        	 		if( lastCal.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)){
        	 			// Same date as the previous record and that date is today, so the label is
        	 			// "今天" plus HH:mm.
        	 			if(isSameDay(nowTime, cal)){
        	 		    	//同一天,显示时间.不在同一小时或超过间隔分钟
        	 				if(!isInSameHour(cal,lastCal)){
        	 					return sameDay(cal, date, view) ;
        	 				}
            	 		    // Same hour, so the label appears only if the minutes grew by at least
            	 		    // intervalMinute: 10:05 then 10:07 gives 2 and shows a label, while
            	 		    // 10:05 then 10:06 returns false.
            	 		    if( isPassIntervalMinute( cal,  lastCal) ){
            	 		    	return sameDay(cal, date, view) ;
            	 		    }
            	 		}else{
            	 			
            	 			// Same date as the previous record but not today, so a new label uses
            	 			// the month and day pattern, with the same hour and minute rules as
            	 			// above.
            	 			if(!isInSameHour(cal,lastCal)){
        	 					return differentDay(date, view) ;
        	 				}
            	 			if( isPassIntervalMinute( cal,  lastCal) ){
            	 				return differentDay(date, view) ;
            	 			}
            	 		}
        	 		}else{
        	 			// The previous record was on another day of the same month, so a label
        	 			// always appears, with its form decided by whether the new timestamp is
        	 			// today.
        	 			if(isSameDay(nowTime, cal)){
        	 		    	isPass = sameDay(cal, date, view) ;
        	 		    }else{
        	 		    	isPass  = differentDay(date, view) ;
        	 		    }
        	 		}
        	 	}else{
        	 		// The month differs within the same year, so the year is left out.
        	 		isPass  = differentMonth(date, view) ;
        	 	}
        }else{
	 		// The year differs, so the full year, month, day and time pattern is used.
	 		isPass  = differentYear(date, view) ;
	 	}
        return isPass  ;//日期ok
    }
    /** 是否同一天*/
    private boolean isSameDay(Time nowTime , Calendar cal){
    	// Time.month and Calendar.MONTH both count from 0, so the fields can be compared directly.
    	return nowTime.year == cal.get(Calendar.YEAR) && (nowTime.month == cal.get(Calendar.MONTH)) && nowTime.monthDay == cal.get(Calendar.DAY_OF_MONTH); //同一天,显示时间
    }
    /**
     * 是否在同一小时
     */
    private boolean isInSameHour(Calendar cal ,Calendar lastCal){
    	// Compares only the hour of day; callers have already checked that the dates match.
    	return cal.get(Calendar.HOUR_OF_DAY) == lastCal.get(Calendar.HOUR_OF_DAY);
    }
    /**
     * 是否超过间隔的分钟
     */
    private boolean isPassIntervalMinute( Calendar cal , Calendar lastCal ){
    	int curMin =0 ;
    	int lastMin =0 ;
    	curMin = cal.get(Calendar.MINUTE);
    	lastMin = lastCal.get(Calendar.MINUTE);
    	// A negative difference also yields false, for example when the new timestamp's minute is
    	// lower than the previous one's.
    	return (curMin - lastMin) >= intervalMinute ;
    }
    /**
     * 按给定是时间规则.
     * @param date  给定的 时间值
     * @param view  
     * @return
     */
    public boolean setTimeViewdate(long date , TextView view){
    	// Every branch calls a formatter that returns true, so this method always shows the view
    	// and returns true.
    	boolean isPass = false;
    	Time nowTime = new Time();
        nowTime.setToNow();
        Calendar cal = getCalendar(date);
        
        if(  nowTime.year == cal.get(Calendar.YEAR) ){
        	 	if( nowTime.month == cal.get(Calendar.MONTH) ){
        	 		if( nowTime.monthDay == cal.get(Calendar.DAY_OF_MONTH)){
        	 			//同一天
        	 			isPass = sameDay(cal, date, view) ;
        	 		}else{
        	 			// Another day and another month use the same pattern; only another year
        	 			// adds the year.
        	 			isPass  = differentDay(date, view) ;
        	 		}
        	 	}else{
        	 		isPass  = differentMonth(date, view) ;
        	 	}
        }else{
	 		isPass  = differentYear(date, view) ;
	 	}
        return isPass  ;//日期ok
    }
    
    /**
     * TextView variant: makes the view visible, writes the text and always reports true.
     */
    private boolean differentYear( long date , TextView view ){
    	setTimePattern(Time_YYYY_MMDD_HHmm);
    	view.setVisibility(View.VISIBLE);
    	String dataTime = "" + setTimeData(date) ;
    	view.setText(dataTime);
    	return true;
    }
    /**
     * String-returning twin used by setTimeViewdate(long).
     */
    private String differentYear( long date){
    	setTimePattern(Time_YYYY_MMDD_HHmm);
    	return "" + setTimeData(date) ;
    }
    
    private boolean differentMonth(long date , TextView view ){
    	setTimePattern(Time_MMDD_HHmm) ;
    	view.setVisibility(View.VISIBLE);
    	view.setText("" + setTimeData(date));
    	return true ;
    }
    private String differentMonth(long date ){
    	setTimePattern(Time_MMDD_HHmm) ;
    	return "" + setTimeData(date);
    }
    
    private boolean differentDay( long date , TextView view ){
    	setTimePattern(Time_MMDD_HHmm) ;
    	view.setVisibility(View.VISIBLE);
    	view.setText("" + setTimeData(date));
    	return true ;
    }
    
    private String differentDay( long date ){
    	setTimePattern(Time_MMDD_HHmm) ;
    	return "" + setTimeData(date);
    }
    
    /**
     * The view variant writes "今天" with no space (09:30 → "今天09:30"), while the string variant
     * adds one ("今天 09:30"); cal is not read.
     */
    private boolean sameDay(Calendar cal , long date , TextView view ){
    	setTimePattern(Time_HHmm) ;
    	view.setVisibility(View.VISIBLE);
    	view.setText("" + "今天" + setTimeData(date));
    	return true ;
    }
    
    private String sameDay( Calendar cal , long date ){
    	setTimePattern(Time_HHmm) ;
    	return "" + "今天 " + setTimeData(date);
    }
    /**
     * 当前的时间和给定的时间比较.差距
     * @param date
     * @return
     */
    public String setTimeViewdate(long date){
    	// Same date comparison against now as the TextView overload, but it returns the text
    	// instead of setting a view.
    	Time nowTime = new Time();
        nowTime.setToNow();
        Calendar cal = getCalendar(date);
        
        if(  nowTime.year == cal.get(Calendar.YEAR) ){
        	 	if( nowTime.month == cal.get(Calendar.MONTH) ){
        	 		if( nowTime.monthDay == cal.get(Calendar.DAY_OF_MONTH)){
        	 			//同一天
        	 			return sameDay(cal, date) ;
        	 		}else{
        	 			return differentDay(date) ;
        	 		}
        	 	}else{
        	 		return differentMonth(date) ;
        	 	}
        }else{
	 		return differentYear(date);
	 	}
    }
}
