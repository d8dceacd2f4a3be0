/*
 * Holds what an order preview shows as two nested holders, one for points and one for a card
 * discount. Neither holder has any logic, and each part stays null until its setter is called.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 预览订单信息
 * 
 */

public class PreviewInfo {

	/**
	 * The points part of the preview. It stays null until setScore runs, so anything that reads it
	 * must check for null first.
	 */
	private ScoreBean score;

	private CardBean card;

	public CardBean getCard() {
		return card;
	}

	public void setCard(CardBean card) {
		this.card = card;
	}

	public ScoreBean getScore() {
		return score;
	}

	public void setScore(ScoreBean score) {
		this.score = score;
	}

	/**
	 * discnt is kept as text, not as a number, so any parsing is left to the reader. valid
	 * defaults to 0 when it is never set, and the field note reads 0 as never logged in.
	 */
	public static class CardBean {
		/**
		 * 折扣
		 */
		private String discnt;
		/**
		 * 是否登入过 0是没有，1是登入过
		 */
		private int valid;

		public int getValid() {
			return valid;
		}

		public void setValid(int valid) {
			this.valid = valid;
		}

		public String getDiscnt() {
			return discnt;
		}

		public void setDiscnt(String discnt) {
			this.discnt = discnt;
		}
	}

	/**
	 * Every value here is a String, including the available points and the reduction amount, so
	 * each one keeps whatever format the sender used.
	 */
	public static class ScoreBean {
		/**
		 * 可用积分
		 */
		private String availableScore;
		/**
		 * 优惠金额
		 */
		private String reduceAmount;
		/**
		 * 描述
		 */
		private String useDesc;

		public String getAvailableScore() {
			return availableScore;
		}

		public void setAvailableScore(String availableScore) {
			this.availableScore = availableScore;
		}

		public String getReduceAmount() {
			return reduceAmount;
		}

		public void setReduceAmount(String reduceAmount) {
			this.reduceAmount = reduceAmount;
		}

		public String getUseDesc() {
			return useDesc;
		}

		public void setUseDesc(String useDesc) {
			this.useDesc = useDesc;
		}
	}
}
