/*
 * Binds BaseDataResponse to ScenarioTO as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.ScenarioTO;

public class ScenarioTOResponse extends BaseDataResponse<ScenarioTO> {
}
