/*
 * Publishes or withdraws schedule plans for run-plan records. runSgl builds a cron expression from
 * the record's repeat type and planned time through cronOf. It publishes the plan with the planned
 * time as start and the end of the lose date as end, then records the outcome in ispublished and
 * errorinfo. These fields are set on the record in memory only. isWeek, isMonth, isCron and
 * createExp read the same settings from a plain map.
 */
package kd.mmc.mps.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.schedule.Scheduler;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 排程方案运行设置与发布：按设置（每周、每月、cron表达式，或在计划执行时间执行一次）生成cron表达式，
 * 在调度中心发布或取消方案的调度计划。
 */
public class CalSetingUtils {

    /** 重复方式：按周 */
    private static final String REPEAT_WEEK = "W";

    /** 重复方式：按月 */
    private static final String REPEAT_MONTH = "M";

    /** 重复方式：按cron表达式 */
    private static final String REPEAT_CRON = "C";

    /** 周一至周日在cron表达式中的写法 */
    private static final List<String> WEEK_DAYS = Arrays.asList("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN");

    /**
     * 列表中选中的方案（完整数据）
     */
    public static DynamicObject[] selectedData(IFormView view) {
        // The view must be a list view; the selected keys are reloaded as full records of the
        // list's bill entity.
        IListView listView = (IListView) view;
        Object[] pks = listView.getSelectedRows().getPrimaryKeyValues();
        return BusinessDataServiceHelper.load(pks, MetadataServiceHelper.getDataEntityType(listView.getBillFormId()));
    }

    public static boolean isWeek(Map<String, Object> csetting) {
        return REPEAT_WEEK.equals(csetting.get("repeattype"));
    }

    public static boolean isMonth(Map<String, Object> csetting) {
        return REPEAT_MONTH.equals(csetting.get("repeattype"));
    }

    public static boolean isCron(Map<String, Object> csetting) {
        return REPEAT_CRON.equals(csetting.get("repeattype"));
    }

    /**
     * 把设置中选中的日期（列表或逗号分隔的文本）拼成表达式：daysofweek 的 1-7（周一至周日）转为 MON-SUN，
     * daysofmon 的日期原样保留，例如 [1,3,5] → "MON,WED,FRI"，[1,15] → "1,15"。
     */
    public static String createExp(String key, Map<String, Object> csetting) {
        Object days = csetting.get(key);
        // Accepts a collection, null (no items) or comma-separated text, e.g. "1, 3" becomes the
        // items 1 and 3 after trimming.
        Collection<?> items = days instanceof Collection ? (Collection<?>) days
                : days == null ? new ArrayList<>() : Arrays.asList(String.valueOf(days).split(","));
        List<String> exp = new ArrayList<>();
        for (Object item : items) {
            String day = String.valueOf(item).trim();
            // Only single digits 1-7 under daysofweek are mapped; anything else, such as "MON" or
            // "8", passes through unchanged.
            boolean weekDay = "daysofweek".equals(key) && day.matches("[1-7]");
            exp.add(weekDay ? WEEK_DAYS.get(Integer.parseInt(day) - 1) : day);
        }
        return String.join(",", exp);
    }

    /**
     * 发布单个方案的调度计划：成功时 ispublished = true；无法调度时撤回其原有调度计划，ispublished = false，errorinfo 为原因。
     */
    public static void runSgl(DynamicObject plan) {
        // A KDBizException, such as a missing setting raised by cronOf, sends control to the catch
        // branch; other exception types propagate.
        try {
            Scheduler.publish(plan.getDataEntityType().getName(), plan.getPkValue(), plan.getString("name"),
                    cronOf(plan), plan.getDate("predtime"), endOfDay(plan.getDate("losedate")));
            plan.set("ispublished", true);
            plan.set("errorinfo", "");
        } catch (KDBizException e) {
            // Withdrawing also sets ispublished to false, so a failed publish leaves the record
            // unpublished with the message in errorinfo.
            unrelease(plan);
            plan.set("errorinfo", e.getMessage());
        }
    }

    /**
     * 取消发布：撤回方案的调度计划
     */
    public static void unrelease(DynamicObject plan) {
        Scheduler.withdraw(plan.getDataEntityType().getName(), plan.getPkValue());
        plan.set("ispublished", false);
    }

    private static String cronOf(DynamicObject plan) {
        String repeatType = plan.getString("repeattype");
        if (REPEAT_CRON.equals(repeatType)) {
            // The cron repeat type uses the stored expression as is and needs no planned time.
            return required(plan.getString("cron"), "请设置cron表达式。");
        }
        Date time = plan.getDate("predtime");
        if (time == null) {
            throw new KDBizException("请设置计划执行时间。");
        }
        Calendar at = Calendar.getInstance();
        at.setTime(time);
        // Cron fields start with seconds, minutes and hours, e.g. 08:30:00 gives "0 30 8".
        String clock = at.get(Calendar.SECOND) + " " + at.get(Calendar.MINUTE) + " " + at.get(Calendar.HOUR_OF_DAY);
        if (REPEAT_WEEK.equals(repeatType)) {
            // Weekly plans leave day-of-month as ?, e.g. "0 30 8 ? * MON,WED".
            return clock + " ? * " + required(plan.getString("daysofweek"), "请选择每周执行的日期。");
        }
        if (REPEAT_MONTH.equals(repeatType)) {
            // Monthly plans use the stored days of the month with any weekday, e.g. "0 30 8 1,15 *
            // ?".
            return clock + " " + required(plan.getString("daysofmon"), "请选择每月执行的日期。") + " * ?";
        }
        // Any other repeat type runs once at the planned time, with the year field pinned.
        // Calendar months are 0-based, hence the +1, so 2 March at 08:30 gives "0 30 8 2 3 ?"
        // followed by the year.
        return clock + " " + at.get(Calendar.DAY_OF_MONTH) + " " + (at.get(Calendar.MONTH) + 1) + " ? " + at.get(Calendar.YEAR);
    }

    private static String required(String value, String message) {
        // Null, empty or whitespace-only values raise a KDBizException carrying the given message.
        if (value == null || value.trim().isEmpty()) {
            throw new KDBizException(message);
        }
        return value;
    }

    private static Date endOfDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar end = Calendar.getInstance();
        end.setTime(date);
        // The end bound is moved to 23:59:59 on the lose date so that the plan can still fire on
        // that day; milliseconds stay as in the given date.
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        return end.getTime();
    }
}
