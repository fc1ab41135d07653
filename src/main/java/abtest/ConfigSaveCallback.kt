/*
 * Function object that hands each received JSON config to ABTestReporter.setAdConfig.
 */
package abtest

import adconfig.ABTestReporter
import org.json.JSONObject

object ConfigSaveCallback : (JSONObject) -> Unit {
  override fun invoke(result: JSONObject) {
    ABTestReporter.setAdConfig(result)
  }
}
