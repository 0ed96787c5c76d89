/*
 * Declares a class with no fields or methods, so it adds no behaviour.
 */
package rogo.iot.module.rogocoreimpl.api.cloudcfg;

public class ApiCheckCloudCfg {
	
}
