/*
 * Empty class with no fields or methods, so its instances carry no data.
 */
package com.velvino.khachack.model;

public class ParcelableAndroidTaskDTO
{
}
