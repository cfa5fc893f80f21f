/*
 * One pack entry: a count of a piece of equipment, given by its id, which may be null.
 */
package com.galravan.uav.data;

public class PackItemDto {

	private int count;
	private Long equipmentId;

	public int getCount() {
		return count;
	}

	public Long getEquipmentId() {
		return equipmentId;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setEquipmentId(Long equipmentId) {
		this.equipmentId = equipmentId;
	}

}
