/*
 * Displays one order's details. onCreate reads the TicketInfo from the launching intent and wires
 * the back button to finish. It then fills each TextView with a fixed label followed by the
 * matching field. The intent must carry the extra, because every field is read from it without a
 * check. The two money fields are divided by 100 before display.
 */
package net.torverex.android.my;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.torverex.android.R;
import net.torverex.android.entity.TicketInfo;
import net.torverex.android.library.BaseActivity;

/**
 * Shows one order, the TicketInfo passed as the "info" extra.
 */
public class OrderDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		TicketInfo info = (TicketInfo) getIntent().getSerializableExtra("info");

		findViewById(R.id.back_btn_pad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setText(R.id.tv_zone_name, info.zoneName);
		setText(R.id.tv_product_name, "产品：" + info.productName);
		setText(R.id.tv_ticket_type, "门票类型：" + info.ticketType);
		setText(R.id.tv_count, "购买张数：" + info.count);
		// amounts come in fen, as zone prices do
		setText(R.id.tv_price, "总价：￥" + info.price / 100);
		setText(R.id.tv_status_name, "订单状态：" + info.statusName);
		setText(R.id.tv_order_no, "订单号：" + info.orderNo);
		setText(R.id.tv_enter_time, "使用日期：" + info.enterTime);
		setText(R.id.tv_order_time, "下单时间：" + info.orderTime);
		setText(R.id.tv_payway, "支付方式：" + info.payway);
		setText(R.id.tv_mondy, "退款金额：￥" + info.mondy / 100);
		setText(R.id.tv_user_name, "取票人：" + info.userName);
		setText(R.id.tv_phone, "手机号：" + info.phone);
		setText(R.id.tv_tickets_address, "景区地址：" + info.ticketsAddress);
		setText(R.id.tv_address, "取票地址：" + info.address);
		setText(R.id.tv_business_time, "营业时间：" + info.businessTime);
	}

	/**
	 * Shortcut for the lookups above. Each id must name a TextView in order_detail, or the cast
	 * fails.
	 */
	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}
}
