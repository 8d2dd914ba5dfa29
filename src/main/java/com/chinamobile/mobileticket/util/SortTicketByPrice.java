package com.chinamobile.mobileticket.util;

import com.chinamobile.mobileticket.model.Ticket;

import java.util.Comparator;

/**
 * 车票按票价排序类 (price ascending; the twin of SortByTime)
 */
public class SortTicketByPrice implements Comparator {

	@Override
	public int compare(Object arg0, Object arg1) {
		Ticket vo1 = (Ticket) arg0;
		Ticket vo2 = (Ticket) arg1;
		if (vo1 == null || vo2 == null)
			return 0;
		return Double.compare(vo1.price, vo2.price);
	}
}
