/*
 * One piece of equipment held by a user. It has a nullable id, an equipment id, names, a serial
 * number, a status, added and updated dates, and a selection flag. equals and hashCode cover every
 * field and treat nulls as matching only nulls, so either method can serve for use as a hash key.
 * toString builds a single readable line for output.
 */
package com.galravan.uav.data;

import java.util.Date;

public class UserEquipmentDto {
	
	/**
	 * A boxed Long, so it can be null; equals treats two null ids as equal.
	 */
	private Long id;
	private String name;
	/**
	 * A primitive that is 0 until set, and it cannot be null, unlike id.
	 */
	private long equipmentId;
	private EquipmentStatus status;
	/**
	 * The Date objects are stored and returned as the same instances. A caller that changes one of
	 * them changes this object, its equality and its hash.
	 */
	private Date added;
	private Date updated;
	/**
	 * This flag takes part in equals and hashCode, so toggling it makes two otherwise identical
	 * entries unequal.
	 */
	private boolean selected;
	private String serial;
	private String shortName;

	public Date getAdded() {
		return added;
	}

	public long getEquipmentId() {
		return equipmentId;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSerial() {
		return serial;
	}

	public String getShortName() {
		return shortName;
	}

	public EquipmentStatus getStatus() {
		return status;
	}

	public Date getUpdated() {
		return updated;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setAdded(Date added) {
		this.added = added;
	}

	public void setEquipmentId(long equipmentId) {
		this.equipmentId = equipmentId;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setStatus(EquipmentStatus status) {
		this.status = status;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

    /**
     * Omits id. Serial is added only when non-null, while any other null field prints as "null".
     * The trailing newline puts each entry on its own line when several are joined.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("User Equipment: ");
        sb.append(" Equip id ").append(this.equipmentId);
        sb.append(" Name ").append(this.name);
        sb.append(" Short name ").append(this.shortName);
        sb.append(" Status ").append(this.status);
        sb.append(" Added ").append(this.added);
        sb.append(" Updated ").append(this.updated);
        sb.append(" Selected ").append(this.selected);
        if (this.serial != null) {
            sb.append(" Serial ").append(this.serial);
        }
        
        sb.append("\n");

        return sb.toString();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UserEquipmentDto other = (UserEquipmentDto) obj;
        // Each reference field follows the same pattern: two nulls match, a single null does not,
        // and otherwise the field's own equals decides.
        if (added == null) {
            if (other.added != null)
                return false;
        } else if (!added.equals(other.added))
            return false;
        if (equipmentId != other.equipmentId)
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (shortName == null) {
            if (other.shortName != null)
                return false;
        } else if (!shortName.equals(other.shortName))
            return false;
        if (selected != other.selected)
            return false;
        if (serial == null) {
            if (other.serial != null)
                return false;
        } else if (!serial.equals(other.serial))
            return false;
        // Status is compared with != by identity and not with equals.
        if (status != other.status)
            return false;
        if (updated == null) {
            if (other.updated != null)
                return false;
        } else if (!updated.equals(other.updated))
            return false;
        return true;
    }

    /**
     * Every field used here is also compared in equals, so equal objects always get equal hashes.
     * Changing a field after the object is placed in a hash-based collection leaves it under its
     * old hash, where lookups no longer find it.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field adds 0, matching the way equals lets two nulls count as equal.
        result = prime * result + ((added == null) ? 0 : added.hashCode());
        result = prime * result + (int) (equipmentId ^ (equipmentId >>> 32));
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((shortName == null) ? 0 : shortName.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (selected ? 1231 : 1237);
        result = prime * result + ((serial == null) ? 0 : serial.hashCode());
        result = prime * result + ((status == null) ? 0 : status.hashCode());
        result = prime * result + ((updated == null) ? 0 : updated.hashCode());
        return result;
    }

}
