/* Stand-in for the host platform: an attachment field (rows referring to bd_attachment). */
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
}
