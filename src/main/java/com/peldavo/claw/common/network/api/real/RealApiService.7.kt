package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.network.api.ApiService

// Group-management suspend calls: each one builds a request, calls the backend
// and checks the returned envelope.
class RealApiService : ApiService {

    override suspend fun removeGroupMember(operatorId: String, groupId: String, userId: String) {
        val response = getBackend().removeGroupMember(RemoveMemberRequest(operatorId, groupId, userId))
        // Nothing from the response is returned; it is only passed to ensureSuccess.
        ensureSuccess(response)
    }

    override suspend fun updateGroupName(userId: String, groupId: String, name: String) {
        // Only leading and trailing whitespace is stripped, so a name of only spaces is sent as an
        // empty string; this method checks neither emptiness nor length.
        val trimmed = name.trim()
        val response = getBackend().updateGroupName(UpdateGroupNameRequest(userId, groupId, trimmed))
        ensureSuccess(response)
    }

    override suspend fun dismissGroup(operatorId: String, groupId: String) {
        val response = getBackend().dismissGroup(DismissGroupRequest(operatorId, groupId))
        ensureSuccess(response)
    }

    override suspend fun leaveGroup(userId: String, groupId: String) {
        val response = getBackend().leaveGroup(LeaveGroupRequest(userId, groupId))
        ensureSuccess(response)
    }
}
