/*
 * Holds the values of one delivery time report: status, time, quantity, a commodity factor, a
 * payment flag with its rejection reason, an image URL and a ticket number. Every field is a
 * String, even the quantity and the payment flag, so callers parse or compare them as text. Each
 * field stays null until its setter runs.
 */
package com.mitaza.mbloads.model;

public class DeliveryTimeReportModel
{
	private String status, time, quantity, comodityFactor, isPayment, paymentRejectReason, imageUrl, ticketNo;

	public String getComodityFactor()
	{
		return comodityFactor;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public String getIsPayment()
	{
		return isPayment;
	}

	public String getPaymentRejectReason()
	{
		return paymentRejectReason;
	}

	public String getQuantity()
	{
		return quantity;
	}

	public String getStatus()
	{
		return status;
	}

	public String getTicketNo()
	{
		return ticketNo;
	}

	public String getTime()
	{
		return time;
	}

	public void setComodityFactor(String comodityFactor)
	{
		this.comodityFactor = comodityFactor;
	}

	public void setImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
	}

	public void setIsPayment(String isPayment)
	{
		this.isPayment = isPayment;
	}

	public void setPaymentRejectReason(String paymentRejectReason)
	{
		this.paymentRejectReason = paymentRejectReason;
	}

	public void setQuantity(String quantity)
	{
		this.quantity = quantity;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public void setTicketNo(String ticketNo)
	{
		this.ticketNo = ticketNo;
	}

	public void setTime(String time)
	{
		this.time = time;
	}
}
