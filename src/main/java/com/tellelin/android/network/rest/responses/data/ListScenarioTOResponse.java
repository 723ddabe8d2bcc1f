/*
 * Binds BaseDataListResponse to ScenarioTO as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.ScenarioTO;

public class ListScenarioTOResponse extends BaseDataListResponse<ScenarioTO> {
}
