package com.bravario.car.model.cache;

/**
 * The cache each model item is handed (IItem.setCache). The items keep it and read nothing from it yet.
 */
public class AppCache {
}
