/*
 * A named pack holding a list of item entries, each pairing a count with an equipment id.
 */
package com.galravan.uav.data;

import java.util.List;

public class PackDto {

	private List<PackItemDto> items;
	private String name;
	
	public List<PackItemDto> getItems() {
		return items;
	}
	public String getName() {
		return name;
	}
	public void setItems(List<PackItemDto> items) {
		this.items = items;
	}
	public void setName(String name) {
		this.name = name;
	}
	
}
