// Stand-in for the Umeng social SDK's SocializeEntity: what a share was posted as (nothing is read from it).
package com.umeng.socialize.bean;

public class SocializeEntity {
}
