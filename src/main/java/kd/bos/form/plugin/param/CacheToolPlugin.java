/*
 * Form plugin adding nothing beyond its base AbstractFormPlugin behaviour.
 */
package kd.bos.form.plugin.param;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CacheToolPlugin extends AbstractFormPlugin{

}
