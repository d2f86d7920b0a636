// Stand-in for the platform: the user searched with the filter panel's values (a type the plug-ins name).
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {
}
