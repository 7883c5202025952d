/*
 * Maps a balance reply into the remaining balance and a list of payment entries. Each entry turns
 * its amount and status into display text.
 */
package com.bravario.car.model.item.gson;

import java.util.List;

public class Gson_BalanceList {
	public int balance_remaining;
	public List<Balance> pay_list;
	
	@Override
	public String toString() {
		String list = "";
		for(Balance balance: pay_list)
			list += balance;
		return "{ remaining:"+balance_remaining+", list:"+list+" }";
	}
	
	public static class Balance {
		public double payment;
		public String pay_time;
		public String pay_status;
		
		@Override
		public String toString() {
			return "{ payment:"+payment+", time:"+pay_time+", status:"+pay_status+" }";
		}
		
		/**
		 * An amount of zero or below keeps the plain default title. A positive amount is shown
		 * with two decimals, so 12.5 appears as "12.50" in the title.
		 */
		public String paymentTitle(){
			String title = "提现";
			if(payment > 0) {
				title = String.format("提现金额：%.2f元", payment);
			}
			return title;
		}
		
		/**
		 * Only PENDING, FINISH and REJECT get their own labels; a null or any other status keeps
		 * the default text.
		 */
		public String paymentStatus(){
			String status = "状态";
			if(pay_status != null) {
				if(pay_status.equals("PENDING"))
					status = "待转账";
				if(pay_status.equals("FINISH"))
					status = "已转账";
				if(pay_status.equals("REJECT"))
					status = "被拒绝";
			}
			return status;
		}
	}
}
