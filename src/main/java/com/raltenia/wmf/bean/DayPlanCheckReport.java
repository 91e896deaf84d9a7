/*
 * Holds one day's task counts for a plan check report: a date plus total, arrived, missed, early
 * and late counts. toString writes them as JSON-like text with unquoted numbers. No code here
 * keeps the counts consistent with total.
 */
package com.raltenia.wmf.bean;

public class DayPlanCheckReport {
	private Long date;
	private int total;	// 总任务数
	private int arrived; //已到达
	private int missed;	// 未到达
	private int early;	// 早到达
	private int late;	// 迟到达
	
	public int getArrived() {
		return arrived;
	}
	public Long getDate() {
		return date;
	}
	public int getEarly() {
		return early;
	}
	public int getLate() {
		return late;
	}
	public int getMissed() {
		return missed;
	}
	public int getTotal() {
		return total;
	}
	public void setArrived(int arrived) {
		this.arrived = arrived;
	}
	public void setDate(Long date) {
		this.date = date;
	}
	public void setEarly(int early) {
		this.early = early;
	}
	public void setLate(int late) {
		this.late = late;
	}
	public void setMissed(int missed) {
		this.missed = missed;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	
	@Override
	public String toString() {
		// For example, date 1000 and total 3 give {"date":1000, "total":3, ...}, and a null date
		// prints as null.
		return "{" +
				"\"date\":" + date +
				", \"total\":" + total +
				", \"arrived\":" + arrived +
				", \"missed\":" + missed +
				", \"early\":" + early +
				", \"late\":" + late +
				'}';
	}
}
