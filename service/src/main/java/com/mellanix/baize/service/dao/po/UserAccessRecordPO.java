package com.mellanix.baize.service.dao.po;

import com.mellanix.baize.core.entity.UserAccessRecord;

/**
 * The PO of the table user_access_record.
 */
public class UserAccessRecordPO extends UserAccessRecord {
}
