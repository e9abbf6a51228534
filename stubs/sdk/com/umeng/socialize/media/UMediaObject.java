// Stand-in for the Umeng social SDK: marker for content that can be shared.
package com.umeng.socialize.media;

public interface UMediaObject {
}
