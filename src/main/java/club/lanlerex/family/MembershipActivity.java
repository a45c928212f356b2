/*
 * Declares a membership screen: a FamilyActivity subclass adding no members.
 */
package club.lanlerex.family;

public final class MembershipActivity extends FamilyActivity {
}
