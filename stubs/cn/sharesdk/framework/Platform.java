// Stand-in for ShareSDK's Platform, the network a share went to. Android's share sheet does not
// say which app was chosen, so the replacement reports none.
package cn.sharesdk.framework;

public abstract class Platform {
}
