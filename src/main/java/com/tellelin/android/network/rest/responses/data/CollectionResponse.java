/*
 * Binds BaseDataResponse to a Collection of T, keeping the element type generic.
 */
package com.tellelin.android.network.rest.responses.data;

import java.util.Collection;

public class CollectionResponse<T> extends BaseDataResponse<Collection<T>> {
}
