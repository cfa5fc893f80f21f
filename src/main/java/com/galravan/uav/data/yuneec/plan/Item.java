package com.galravan.uav.data.yuneec.plan;

/**
 * Base of the mission items; ItemDeserialiser picks the subclass from the JSON "type".
 */
public class Item {
}
