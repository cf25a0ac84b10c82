package com.selvario.nepse;

//for the list view
public class ListItem{
	public String openingPrice;
	public String ltp;
	public String percentChange;
	public String stock;
	
}
