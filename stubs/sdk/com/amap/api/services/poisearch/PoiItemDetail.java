/*
 * A plain stand-in for the AMap search SDK so the app runs on this host. No search here asks for a
 * place's details, so none is ever made.
 */
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
