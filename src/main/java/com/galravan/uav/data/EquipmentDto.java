/*
 * Mutable record of one equipment item with eight nullable fields, plain getters and setters,
 * value equality and hashing over all eight, a one-line text form, and a natural order by
 * manufacturer, then model, then name. equals and hashCode cover the same fields, so that pair
 * stays consistent. compareTo looks at only three fields, so two items differing only in dates,
 * type, id or metadata compare as 0, and a sorted set would keep just one of them.
 */
package com.galravan.uav.data;

import java.util.Date;

public class EquipmentDto implements Comparable<EquipmentDto>
{
    private Date added;
    private Date discontinued;
    private EquipmentType equipmentType;
    private Long id;
    private String manufacturer;
    private String metadata;
    private String model;
    private String name;

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass rather than instanceof, so an instance never equals an instance of a subclass.
        if (getClass() != obj.getClass())
            return false;
        EquipmentDto other = (EquipmentDto) obj;
        if (added == null)
        {
            if (other.added != null)
                return false;
        }
        else if (!added.equals(other.added))
            return false;
        if (discontinued == null)
        {
            if (other.discontinued != null)
                return false;
        }
        else if (!discontinued.equals(other.discontinued))
            return false;
        // Compared with !=, that is by reference, which also makes two null types equal.
        if (equipmentType != other.equipmentType)
            return false;
        if (id == null)
        {
            if (other.id != null)
                return false;
        }
        else if (!id.equals(other.id))
            return false;
        if (manufacturer == null)
        {
            if (other.manufacturer != null)
                return false;
        }
        else if (!manufacturer.equals(other.manufacturer))
            return false;
        if (model == null)
        {
            if (other.model != null)
                return false;
        }
        else if (!model.equals(other.model))
            return false;
        if (name == null)
        {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;
        if (metadata == null)
        {
            if (other.metadata != null)
                return false;
        }
        else if (!metadata.equals(other.metadata))
            return false;
        return true;
    }

    /**
     * Returns the stored Date itself; mutating it changes this object's equals and hashCode
     * results, which matters while the object sits in a hash set.
     */
    public Date getAdded()
    {
        return added;
    }

    public Date getDiscontinued()
    {
        return discontinued;
    }

    public EquipmentType getEquipmentType()
    {
        return equipmentType;
    }

    public Long getId()
    {
        return id;
    }

    public String getManufacturer()
    {
        return manufacturer;
    }

    public String getMetadata()
    {
        return metadata;
    }

    public String getModel()
    {
        return model;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Each field is folded in as result * 31 plus its hash, with null contributing 0; an
        // all-null object hashes to 31 to the eighth power, wrapped to int.
        result = prime * result + ((added == null) ? 0 : added.hashCode());
        result = prime * result + ((discontinued == null) ? 0 : discontinued.hashCode());
        result = prime * result + ((equipmentType == null) ? 0 : equipmentType.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((manufacturer == null) ? 0 : manufacturer.hashCode());
        result = prime * result + ((model == null) ? 0 : model.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((metadata == null) ? 0 : metadata.hashCode());
        return result;
    }

    public void setAdded(Date added)
    {
        this.added = added;
    }

    public void setDiscontinued(Date discontinued)
    {
        this.discontinued = discontinued;
    }

    public void setEquipmentType(EquipmentType category)
    {
        this.equipmentType = category;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public void setManufacturer(String manufacturer)
    {
        this.manufacturer = manufacturer;
    }

    public void setMetadata(String metadata)
    {
        this.metadata = metadata;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("EquipmentDto: ");
        sb.append(equipmentType).append(" Manufacturer ").append(manufacturer);
        sb.append(" Model ").append(model).append(" Name ").append(name).append(" Added ");
        sb.append(added).append(" Metadata ").append(metadata);

        if (discontinued != null)
        {
            sb.append(" Discontinued ").append(discontinued);
        }
        // Ends with a newline; null fields print as the text null, and Discontinued is left out
        // when unset.
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Precondition: manufacturer, model and name are non-null on both objects, otherwise a
     * NullPointerException is thrown.
     */
    @Override
    public int compareTo(EquipmentDto item)
    {
        // Example: Acme/X1/a against Acme/X2/a skips this branch and returns "X1".compareTo("X2")
        // = -1.
        if (!item.manufacturer.equals(manufacturer))
        {
            return manufacturer.compareTo(item.manufacturer);
        }
        if (!item.model.equals(model))
        {
            return model.compareTo(item.model);
        }
        return name.compareTo(item.name);
    }
}
