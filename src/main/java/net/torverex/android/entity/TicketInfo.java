/*
 * Carries every field of one ticket order in public fields set by a single positional constructor.
 * It is Serializable so it can travel inside an Intent.
 */
package net.torverex.android.entity;

import java.io.Serializable;

/**
 * One ticket order, as the order calls answer it. Passed between screens as a Serializable extra.
 */
public class TicketInfo implements Serializable {
	/**
	 * Keep this value fixed. Every field is a String or an int, so the whole object serialises
	 * without extra work.
	 */
	private static final long serialVersionUID = 1L;

	public String zoneName;// 门票名称
	public String ticketType;// 门票类型
	public int price;// 门票总价（分）
	public String enterTime;// 使用日期
	public String orderTime;// 下单时间
	public int orderId;// 订单id
	public int status;// 订单状态
	public int count;// 购买张数
	public String phone;// 手机号
	public int zoneId;// 门票id
	public String productName;// 产品名
	public String ticketsAddress;// 景区地址
	public String payway;// 支付方式
	public String orderNo;// 订单号
	public String userName;// 用户名
	public String statusName;// 状态名
	public int mondy;// 退款金额（分）
	public String address;// 取票地址
	public String businessTime;// 营业时间

	/**
	 * There are 19 positional arguments, many of the same type. Callers must pass them in exactly
	 * this order, because swapping two ints or two Strings still compiles. price and mondy are
	 * amounts in fen.
	 */
	public TicketInfo(String zoneName, String ticketType, int price, String enterTime,
			String orderTime, int orderId, int status, int count, String phone, int zoneId,
			String productName, String ticketsAddress, String payway, String orderNo,
			String userName, String statusName, int mondy, String address, String businessTime) {
		this.zoneName = zoneName;
		this.ticketType = ticketType;
		this.price = price;
		this.enterTime = enterTime;
		this.orderTime = orderTime;
		this.orderId = orderId;
		this.status = status;
		this.count = count;
		this.phone = phone;
		this.zoneId = zoneId;
		this.productName = productName;
		this.ticketsAddress = ticketsAddress;
		this.payway = payway;
		this.orderNo = orderNo;
		this.userName = userName;
		this.statusName = statusName;
		this.mondy = mondy;
		this.address = address;
		this.businessTime = businessTime;
	}
}
