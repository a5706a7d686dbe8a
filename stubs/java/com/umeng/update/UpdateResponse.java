// Stand-in for the Umeng update SDK's UpdateResponse: the offered update (the stand-in never offers one).
package com.umeng.update;

public class UpdateResponse {
}
