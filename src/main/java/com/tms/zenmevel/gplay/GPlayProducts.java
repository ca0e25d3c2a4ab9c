/*
 * Lists the six orb-pack products as enum constants. Each constant carries its store product id,
 * which toString returns, and getAllProducts collects those ids in declaration order.
 */
package com.tms.zenmevel.gplay;

import java.util.ArrayList;
import java.util.List;

public enum GPlayProducts {
	//PRODUCT  IDS goes in here
	SKU_MAN_001("sku_orb_pack1"),
	SKU_MAN_002("sku_orb_pack2"),
	SKU_MAN_003("sku_orb_pack3"),
	SKU_MAN_004("sku_orb_pack4"),
	SKU_MAN_005("sku_orb_pack5"),
	SKU_MAN_006("sku_orb_pack6");;
	
	
	private String name;
	private GPlayProducts(String name){
		this.name = name;
	}
	
	public static List<String> getAllProducts(){
		List<String> products = new ArrayList<String>();
		for(GPlayProducts prod : GPlayProducts.values()){
			products.add(prod.toString());
		}
		return products;
	}
	
	
	/**
	 * Because of this override, toString gives "sku_orb_pack1" while valueOf still expects the
	 * constant name "SKU_MAN_001".
	 */
	@Override
	public String toString()
	{
		return name;
	}
	
	/**
	 * Prints every product id, one per line.
	 */
	public static void main(String[] args) {
		for(GPlayProducts prod : GPlayProducts.values()){
			System.out.println(prod.toString());
		}
	}
}
