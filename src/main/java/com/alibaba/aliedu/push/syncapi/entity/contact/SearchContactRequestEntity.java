/*
 * Search request that passes type 3, along with the query, start offset and count, to
 * SearchRequestEntity.
 */
package com.alibaba.aliedu.push.syncapi.entity.contact;

import com.alibaba.aliedu.push.syncapi.entity.SearchRequestEntity;

public class SearchContactRequestEntity extends SearchRequestEntity {

	public SearchContactRequestEntity(String query, int start, int number) {
		super(3, query, start, number);
	}
}
