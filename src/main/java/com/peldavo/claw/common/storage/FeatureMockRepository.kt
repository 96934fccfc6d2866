/*
 * Holds the app's discover, team, memory, task, recharge and invite data in memory inside one
 * singleton object, seeded with sample entries when the object is first initialized. Every public
 * method is @Synchronized on the object, so all reads and writes share one monitor. Readers mostly
 * hand out copies built with data-class copy and toList, so a caller's result does not change when
 * a stored entry is later replaced. Mutators find an entry by id with indexOfFirst and put a
 * modified copy back at the same index instead of editing fields. Team membership is kept in two
 * places, each Team's members list and a separate per-team list of agent work records keyed by
 * team id, and the team mutators update these independently; nothing is persisted, so all changes
 * end with the process.
 */
package com.peldavo.claw.common.storage

import com.peldavo.claw.pages.discover.model.AgentCategory
import com.peldavo.claw.pages.discover.model.AgentTeam
import com.peldavo.claw.pages.discover.model.AgentTeamMember
import com.peldavo.claw.pages.discover.model.HotAgent
import com.peldavo.claw.pages.discover.model.MarketAgent
import com.peldavo.claw.pages.discover.model.MarketSkill
import com.peldavo.claw.pages.discover.model.SkillCategory
import com.peldavo.claw.pages.memory.model.KnowledgeItem
import com.peldavo.claw.pages.memory.model.KnowledgeScope
import com.peldavo.claw.pages.memory.model.LobsterMemory
import com.peldavo.claw.pages.memory.model.MemoryType
import com.peldavo.claw.pages.recharge.model.CustomTokenSource
import com.peldavo.claw.pages.recharge.model.RechargeRecord
import com.peldavo.claw.pages.recharge.model.TokenStats
import com.peldavo.claw.pages.tasks.model.LobsterTask
import com.peldavo.claw.pages.tasks.model.TaskExecution
import com.peldavo.claw.pages.tasks.model.TaskExecutionStatus
import com.peldavo.claw.pages.tasks.model.TaskStatus
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamAgentMember
import com.peldavo.claw.pages.teams.model.TeamAgentWorkStatus
import com.peldavo.claw.pages.teams.model.TeamMember
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

object FeatureMockRepository {
    /**
     * Fixed capacity returned by storageTotal; nothing changes it, unlike the used figure, which
     * storageUsed recomputes from the knowledge list on every call.
     */
    private val storageTotal = 1_073_741_824L

    /**
     * Seed catalogue of claimable agent teams; markAgentTeamClaimed replaces entries here to raise
     * claimedCount, while the claimed flag that readers see is taken from claimedAgentTeamIds
     * instead.
     */
    private val agentTeams = mutableListOf(
        AgentTeam(
            id = "agent_team_fullstack",
            name = "全栈软件开发团队",
            description = "从想法到上线，AI 团队帮你把软件做出来。",
            slogan = "需求澄清、原型生成、开发测试、部署交付一站式完成",
            tags = listOf("软件开发", "全流程交付"),
            members = listOf(
                AgentTeamMember(
                    agentId = "lobster_supervisor",
                    name = "Agent",
                    avatar = "A",
                    role = "用户助理（监工）",
                    responsibility = "传达需求、同步进度、协助决策"
                ),
                AgentTeamMember(
                    agentId = "agent_chloe",
                    name = "Chloe",
                    avatar = "C",
                    role = "产品经理（PMO）",
                    responsibility = "需求澄清、流程推进、产物整合"
                ),
                AgentTeamMember(
                    agentId = "agent_max",
                    name = "Max",
                    avatar = "M",
                    role = "全栈工程师",
                    responsibility = "架构设计、代码开发、接口联调"
                ),
                AgentTeamMember(
                    agentId = "agent_neo",
                    name = "Neo",
                    avatar = "N",
                    role = "测试与部署",
                    responsibility = "质量验证、部署交付、上线运维"
                )
            ),
            claimedCount = 1264
        ),
        AgentTeam(
            id = "agent_team_game",
            name = "游戏开发团队",
            description = "快速产出可玩的游戏 Demo，并持续迭代。",
            slogan = "玩法设计、美术风格、开发调优、发布交付协同推进",
            tags = listOf("游戏开发", "快速迭代"),
            members = listOf(
                AgentTeamMember(
                    agentId = "lobster_supervisor_game",
                    name = "Agent",
                    avatar = "A",
                    role = "用户助理（监工）",
                    responsibility = "需求传达、进度播报、关键节点提醒"
                ),
                AgentTeamMember(
                    agentId = "agent_ark",
                    name = "Ark",
                    avatar = "A",
                    role = "制作人（PMO）",
                    responsibility = "项目统筹、任务调度、交付把控"
                ),
                AgentTeamMember(
                    agentId = "agent_lyra",
                    name = "Lyra",
                    avatar = "L",
                    role = "策划",
                    responsibility = "玩法设计、关卡设计、文档产出"
                ),
                AgentTeamMember(
                    agentId = "agent_pixel",
                    name = "Pixel",
                    avatar = "P",
                    role = "开发",
                    responsibility = "游戏逻辑实现、性能优化"
                ),
                AgentTeamMember(
                    agentId = "agent_echo",
                    name = "Echo",
                    avatar = "E",
                    role = "测试",
                    responsibility = "体验验证、问题回归、发布验收"
                )
            ),
            claimedCount = 938
        )
    )

    /**
     * Sample list that only listHotAgents reads; no method in this object adds to it or replaces
     * its entries.
     */
    private val hotAgents = mutableListOf(
        HotAgent(
            id = "hot_agent_chloe",
            name = "Chloe",
            avatar = "C",
            description = "需求拆解与项目推进专家",
            category = AgentCategory.DEVELOPMENT
        ),
        HotAgent(
            id = "hot_agent_max",
            name = "Max",
            avatar = "M",
            description = "全栈开发与架构实现专家",
            category = AgentCategory.DEVELOPMENT
        ),
        HotAgent(
            id = "hot_agent_neo",
            name = "Neo",
            avatar = "N",
            description = "测试发布与部署交付专家",
            category = AgentCategory.OPERATIONS
        ),
        HotAgent(
            id = "hot_agent_copywriter",
            name = "文案助手",
            avatar = "文",
            description = "品牌文案、活动话术、内容润色",
            category = AgentCategory.MARKETING
        )
    )

    /**
     * Source of truth for the claim flag. listAgentTeams and findAgentTeam overwrite claimed
     * from this set.
     */
    private val claimedAgentTeamIds = mutableSetOf<String>()

    /**
     * Market agents; hireAgent replaces an entry with a copy whose addedCount is one higher,
     * whereas addMarketAgentToTeam works from an agent passed in by the caller rather than looking
     * one up here.
     */
    private val agents = mutableListOf(
        MarketAgent(
            id = "agent_1",
            name = "代码审查员",
            avatar = "审",
            category = AgentCategory.DEVELOPMENT,
            description = "发现潜在 bug 和安全漏洞，给出可执行修复建议。",
            capabilities = listOf("代码审查", "安全扫描", "最佳实践"),
            creator = "Acme 官方",
            isOfficial = true,
            addedCount = 2340
        ),
        MarketAgent(
            id = "agent_2",
            name = "小红书写手",
            avatar = "写",
            category = AgentCategory.MARKETING,
            description = "生成爆款文案、标题和话题清单。",
            capabilities = listOf("文案撰写", "标题优化", "话题策划"),
            creator = "Acme 官方",
            isOfficial = true,
            addedCount = 5120
        ),
        MarketAgent(
            id = "agent_3",
            name = "合同审计专家",
            avatar = "法",
            category = AgentCategory.LEGAL_FINANCE,
            description = "识别合同风险条款，输出修改建议。",
            capabilities = listOf("合同审查", "风险识别"),
            creator = "法务社区",
            isOfficial = false,
            addedCount = 890
        ),
        MarketAgent(
            id = "agent_4",
            name = "前端测试工程师",
            avatar = "测",
            category = AgentCategory.DEVELOPMENT,
            description = "自动化测试方案设计与执行。",
            capabilities = listOf("单元测试", "E2E 测试", "性能测试"),
            creator = "Acme 官方",
            isOfficial = true,
            addedCount = 1560
        )
    )

    /**
     * Skill catalogue whose installed flag toggleSkillInstalled flips one entry at a time.
     */
    private val skills = mutableListOf(
        MarketSkill(
            id = "skill_1",
            name = "谷歌搜索",
            icon = "搜",
            category = SkillCategory.DATA_SOURCE,
            description = "让 Agent 拥有联网搜索能力。",
            installed = true
        ),
        MarketSkill(
            id = "skill_2",
            name = "本地知识库读取",
            icon = "知",
            category = SkillCategory.DATA_SOURCE,
            description = "读取本地文件和知识库中的内容。",
            installed = false
        ),
        MarketSkill(
            id = "skill_3",
            name = "发送邮件",
            icon = "邮",
            category = SkillCategory.ACTION,
            description = "代发邮件给指定收件人。",
            installed = false
        )
    )

    /**
     * Seed team; createTeam inserts new teams at index 0, so listTeams returns newer teams ahead
     * of this one, and updateTeamLinkedGroup later fills in linkedGroupId.
     */
    private val teams = mutableListOf(
        Team(
            id = "team_1",
            name = "产品研发组",
            members = listOf(
                TeamMember("u_001", "小张", "张", "前端开发"),
                TeamMember("u_002", "小李", "李", "后端开发"),
                TeamMember("u_003", "小王", "王", "产品经理")
            ),
            createdAt = isoDaysAgo(14),
            updatedAt = isoDaysAgo(1),
            linkedGroupId = ""
        )
    )

    /**
     * Agent work records per team, keyed by Team.id. createTeam registers an empty list for each
     * new id, and addAgentTeamMembers and addMarketAgentToTeam create lists on demand with
     * getOrPut.
     */
    private val teamAgentsByTeamId = mutableMapOf<String, MutableList<TeamAgentMember>>(
        "team_1" to mutableListOf(
            TeamAgentMember(
                agentId = "team_agent_1",
                name = "Gin",
                avatar = "G",
                role = "程序员 / 技术实现 / 代码开发",
                model = "claude-sonnet-4.6",
                status = TeamAgentWorkStatus.WORKING,
                lastActiveAt = isoMinutesAgo(1),
                currentTask = "正在修改 agent_state.py",
                tokenUsage = 83100,
                conversationCount = 42,
                activeDurationSeconds = 0,
                todayMinutes = 0,
                totalMinutes = 0,
                isRealtime = true,
                workContents = listOf(
                    "修复登录异常边界",
                    "补齐接口错误兜底",
                    "实现支付链路重试策略"
                )
            ),
            TeamAgentMember(
                agentId = "team_agent_2",
                name = "Klaus",
                avatar = "K",
                role = "日常任务 / 执行 / 工具调用",
                model = "openrouter/hunter-alpha",
                status = TeamAgentWorkStatus.WAITING,
                lastActiveAt = isoMinutesAgo(8),
                currentTask = "等待新任务分配",
                tokenUsage = 149000,
                conversationCount = 50,
                activeDurationSeconds = 0,
                todayMinutes = 0,
                totalMinutes = 0,
                isRealtime = true,
                workContents = listOf(
                    "完成日报汇总模板",
                    "整理需求回放纪要",
                    "等待新的执行任务"
                )
            )
        )
    )

    /**
     * Memory entries; deleteMemory is the only mutator, and no method here adds entries.
     */
    private val memories = mutableListOf(
        LobsterMemory("mem_1", MemoryType.PREFERENCE, "喜欢用思维导图看报告，不喜欢长篇大论", "来源：群聊反馈", isoDaysAgo(14), isoDaysAgo(14)),
        LobsterMemory("mem_2", MemoryType.FACT, "公司对外发票抬头是 XXX 科技有限公司", "来源：上传文档", isoDaysAgo(7), isoDaysAgo(7)),
        LobsterMemory("mem_3", MemoryType.HABIT, "每天早上 9 点前先看行业新闻摘要", "来源：连续两周交互", isoDaysAgo(5), isoDaysAgo(5))
    )

    /**
     * Knowledge items; storageUsed sums each item's size, so deleting an item through
     * deleteKnowledge lowers the used figure immediately.
     */
    private val knowledge = mutableListOf(
        KnowledgeItem("kb_1", "产品需求文档 V2.0.pdf", "pdf", KnowledgeScope.PERSONAL, "", 2_048_000L, isoDaysAgo(10)),
        KnowledgeItem("kb_2", "客户沟通话术模板.docx", "docx", KnowledgeScope.TEAM, "team_1", 512_000L, isoDaysAgo(5))
    )

    /**
     * Scheduled task samples whose times are relative to object initialization; a negative
     * argument yields a future time, e.g. isoHoursAgo(-23) is 23 hours after initialization and
     * isoDaysAgo(-4) four days after.
     */
    private val tasks = mutableListOf(
        LobsterTask(
            id = "task_1",
            title = "每日晨报整理",
            description = "每天早上 9:00 自动整理行业新闻并推送",
            prompt = "请帮我搜集今日行业热点新闻，整理成 5 条摘要推送给我",
            schedule = "每天 09:00",
            lastRunAt = isoHoursAgo(1),
            nextRunAt = isoHoursAgo(-23),
            status = TaskStatus.ACTIVE,
            executionLog = listOf(
                TaskExecution("exec_1", "task_1", TaskExecutionStatus.SUCCESS, "已推送 5 条行业新闻", "【行业晨报】1. OpenAI 发布新模型 2. 苹果重构 Siri 3. AI 法案推进", isoHoursAgo(1)),
                TaskExecution("exec_1b", "task_1", TaskExecutionStatus.SUCCESS, "已推送 4 条行业新闻", "【行业晨报】昨日关键事件汇总...", isoHoursAgo(24))
            ),
            createdAt = isoDaysAgo(7)
        ),
        LobsterTask(
            id = "task_2",
            title = "周报自动生成",
            description = "每周五 17:00 汇总本周工作内容生成周报",
            prompt = "请汇总本周群聊中的工作进展，生成结构化周报",
            schedule = "每周五 17:00",
            lastRunAt = isoDaysAgo(3),
            nextRunAt = isoDaysAgo(-4),
            status = TaskStatus.ACTIVE,
            executionLog = listOf(
                TaskExecution("exec_2", "task_2", TaskExecutionStatus.SUCCESS, "周报已生成并保存", "# 本周周报\n1. 产品评审完成\n2. API 重构 80%\n3. 客户需求排期", isoDaysAgo(3))
            ),
            createdAt = isoDaysAgo(30)
        )
    )

    /**
     * Single stats value that no method modifies; in these figures upstream plus tokenRemaining
     * equals total, 147000 + 98000 = 245000.
     */
    private val tokenStats = TokenStats(
        total = 245_000,
        tokenRemaining = 98_000,
        upstream = 147_000,
        periodStartDate = "2026-03-14"
    )

    /**
     * Recharge history, read only through getRechargeRecords.
     */
    private val rechargeRecords = mutableListOf(
        RechargeRecord("rc_1", 100.0, "微信支付", "success", isoDaysAgo(3)),
        RechargeRecord("rc_2", 50.0, "支付宝", "success", isoDaysAgo(10))
    )

    /**
     * Custom token sources; toggleCustomSource flips the enabled field of one entry.
     */
    private val customSources = mutableListOf(
        CustomTokenSource("cs_1", "OpenRouter", "https://openrouter.ai/api/v1", "sk-or-***", true, isoDaysAgo(7))
    )

    /**
     * Invite records, read only. The pending entry passes one timestamp fewer than the accepted
     * ones, so the InviteRecord constructor must supply a default for that last parameter.
     */
    private val inviteRecords = mutableListOf(
        InviteRecord("inv_1", "UNI-LX2026", "陈明", "明", "accepted", isoDaysAgo(3), isoDaysAgo(2)),
        InviteRecord("inv_2", "UNI-LX2026", "周欣", "欣", "accepted", isoDaysAgo(5), isoDaysAgo(4)),
        InviteRecord("inv_3", "UNI-LX2026", "", "", "pending", isoDaysAgo(1))
    )

    /**
     * Copies each agent together with its capabilities list, so the snapshot is taken under the
     * lock.
     */
    @Synchronized fun listAgents(): List<MarketAgent> = agents.map { it.copy(capabilities = it.capabilities.toList()) }
    /**
     * Each skill is copied with copy(); nested values are not duplicated.
     */
    @Synchronized fun listSkills(): List<MarketSkill> = skills.map { it.copy() }
    /**
     * Builds each result from the stored team, copies tags and members, and sets claimed from
     * claimedAgentTeamIds rather than from the stored entry's own field.
     */
    @Synchronized fun listAgentTeams(): List<AgentTeam> = agentTeams.map { it.copy(tags = it.tags.toList(), members = it.members.map { member -> member.copy() }, claimed = claimedAgentTeamIds.contains(it.id)) }
    /**
     * Same copying and claimed derivation as listAgentTeams for a single id; returns null when no
     * team has that id.
     */
    @Synchronized fun findAgentTeam(teamId: String): AgentTeam? = agentTeams.firstOrNull { it.id == teamId }?.let { it.copy(tags = it.tags.toList(), members = it.members.map { member -> member.copy() }, claimed = claimedAgentTeamIds.contains(it.id)) }

    /**
     * Records a claim and returns the team. An unknown id returns null before
     * claimedAgentTeamIds.add runs, so the set only ever gains ids of existing teams.
     */
    @Synchronized
    fun markAgentTeamClaimed(teamId: String): AgentTeam? {
        val index = agentTeams.indexOfFirst { it.id == teamId }
        if (index < 0) return null
        // Worked example: a team at claimedCount 1264 claimed twice. On the first call add returns
        // true and 1265 is stored. On the second call add returns false, so 1265 + 0 is stored
        // again.
        val current = agentTeams[index]
        // Only the first claim of a team raises its counter.
        val updated = current.copy(
            claimedCount = current.claimedCount + if (claimedAgentTeamIds.add(teamId)) 1 else 0
        )
        agentTeams[index] = updated
        // The stored entry keeps its own claimed, while the returned copy always reports true.
        // Readers derive claimed from claimedAgentTeamIds instead.
        return updated.copy(
            tags = updated.tags.toList(),
            members = updated.members.map { member -> member.copy() },
            claimed = true
        )
    }

    /**
     * Answers from the set alone, so it becomes true only after markAgentTeamClaimed has run for
     * an existing team with that id; any other id gives false.
     */
    @Synchronized
    fun isAgentTeamClaimed(teamId: String): Boolean = claimedAgentTeamIds.contains(teamId)

    /**
     * Shallow copies of the hot agent samples.
     */
    @Synchronized fun listHotAgents(): List<HotAgent> = hotAgents.map { it.copy() }

    /**
     * Counts a hire by storing a copy whose addedCount is one higher, e.g. 2340 becomes 2341;
     * unknown ids are ignored, and nothing is returned to tell the caller either way.
     */
    @Synchronized
    fun hireAgent(agentId: String) {
        val index = agents.indexOfFirst { it.id == agentId }
        if (index >= 0) {
            val current = agents[index]
            agents[index] = current.copy(addedCount = current.addedCount + 1)
        }
    }

    /**
     * Flips installed on each call, so two calls restore the starting value; unknown ids do
     * nothing.
     */
    @Synchronized
    fun toggleSkillInstalled(skillId: String) {
        val index = skills.indexOfFirst { it.id == skillId }
        if (index >= 0) {
            val current = skills[index]
            skills[index] = current.copy(installed = !current.installed)
        }
    }

    /**
     * Each team gets its own members list, but the TeamMember entries are shared with the stored
     * team.
     */
    @Synchronized fun listTeams(): List<Team> = teams.map { it.copy(members = it.members.toList()) }

    @Synchronized
    fun createTeam(name: String, members: List<TeamMember>): Team {
        // createdAt and updatedAt share one timestamp. The id is "team_" followed by the first 8
        // characters of a random UUID string with its dashes removed.
        val now = Instant.now().toString()
        val team = Team(
            id = "team_${UUID.randomUUID().toString().replace("-", "").take(8)}",
            name = name,
            members = members,
            createdAt = now,
            updatedAt = now,
            linkedGroupId = ""
        )
        // Front insertion keeps newer teams first in listTeams, and the empty agent list
        // registered next gives the new id a key in teamAgentsByTeamId.
        teams.add(0, team)
        teamAgentsByTeamId[team.id] = mutableListOf()
        return team
    }

    /**
     * Keeps every member whose userId differs, so all entries with that userId are removed.
     * updatedAt is refreshed even when nothing matched, and the team's agent work records are left
     * as they are.
     */
    @Synchronized
    fun removeTeamMember(teamId: String, userId: String) {
        val index = teams.indexOfFirst { it.id == teamId }
        if (index < 0) return
        val current = teams[index]
        teams[index] = current.copy(
            members = current.members.filter { it.userId != userId },
            updatedAt = Instant.now().toString()
        )
    }

    @Synchronized
    fun addTeamMembers(teamId: String, members: List<TeamMember>): Int {
        val index = teams.indexOfFirst { it.id == teamId }
        if (index < 0) return 0
        val current = teams[index]
        // Only ids already in the team are filtered out. Example: current ids u_001 and u_002,
        // input u_002 and u_004, so only u_004 is appended and 1 is returned.
        val exists = current.members.map { it.userId }.toSet()
        val toAppend = members.filter { it.userId !in exists }
        // Returning early leaves updatedAt unchanged when nothing would be added.
        if (toAppend.isEmpty()) return 0
        teams[index] = current.copy(
            members = current.members + toAppend,
            updatedAt = Instant.now().toString()
        )
        return toAppend.size
    }

    /**
     * An unknown team id yields an empty list through orEmpty; each record is copied with copy().
     */
    @Synchronized
    fun listTeamAgents(teamId: String): List<TeamAgentMember> =
        (teamAgentsByTeamId[teamId].orEmpty()).map { it.copy() }

    /**
     * Stores the group id with surrounding whitespace trimmed and refreshes updatedAt; unknown
     * team ids are ignored.
     */
    @Synchronized
    fun updateTeamLinkedGroup(teamId: String, groupId: String) {
        val index = teams.indexOfFirst { it.id == teamId }
        if (index < 0) return
        val current = teams[index]
        teams[index] = current.copy(
            linkedGroupId = groupId.trim(),
            updatedAt = Instant.now().toString()
        )
    }

    /**
     * Returns a copy with its own members list, or null when no team has that id.
     */
    @Synchronized
    fun findTeam(teamId: String): Team? = teams.firstOrNull { it.id == teamId }?.let {
        it.copy(members = it.members.toList())
    }

    /**
     * Adds agent-team members in two steps: first as TeamMember rows whose userId is the agent's
     * agentId, then as work records in teamAgentsByTeamId. The return value counts only the rows
     * added in the first step.
     */
    @Synchronized
    fun addAgentTeamMembers(teamId: String, members: List<AgentTeamMember>): Int {
        // An empty input returns before the lookup, so no agent list is created for the id.
        if (members.isEmpty()) return 0
        val index = teams.indexOfFirst { it.id == teamId }
        if (index < 0) return 0
        val current = teams[index]
        // A mutable set lets add both test and record an id, so a repeated agentId later in the
        // same input is also skipped. Example: existing {a}, inputs a, b, a, so only b is
        // appended.
        val existingUserIds = current.members.mapTo(mutableSetOf()) { it.userId }
        val appendTeamMembers = members.mapNotNull { member ->
            if (existingUserIds.add(member.agentId)) {
                TeamMember(
                    member.agentId,
                    member.name,
                    member.avatar,
                    member.role,
                    member.userType,
                    "agent"
                )
            } else {
                null
            }
        }
        // The team is replaced, and updatedAt refreshed, only when at least one row was added.
        if (appendTeamMembers.isNotEmpty()) {
            teams[index] = current.copy(
                members = current.members + appendTeamMembers,
                updatedAt = Instant.now().toString()
            )
        }
        // This step runs even when no rows were appended, so an agent already in members but
        // missing from the work records still gets a record. It is reached only when the team id
        // exists.
        val currentAgents = teamAgentsByTeamId.getOrPut(teamId) { mutableListOf() }
        members.forEach { member ->
            val existed = currentAgents.any { it.agentId == member.agentId }
            if (!existed) {
                // The last of the default work lines becomes currentTask.
                val workContents = buildDefaultWorkContents(
                    agentName = member.name,
                    responsibility = member.responsibility
                )
                currentAgents.add(
                    TeamAgentMember(
                        agentId = member.agentId,
                        name = member.name,
                        avatar = member.avatar,
                        role = member.role,
                        model = "mock-model",
                        status = TeamAgentWorkStatus.WORKING,
                        lastActiveAt = Instant.now().toString(),
                        currentTask = workContents.lastOrNull() ?: "",
                        tokenUsage = 0,
                        conversationCount = 0,
                        activeDurationSeconds = 0,
                        todayMinutes = 0,
                        totalMinutes = 0,
                        isRealtime = true,
                        workContents = workContents
                    )
                )
            }
        }
        return appendTeamMembers.size
    }

    /**
     * The whole record is swapped for patch rather than merged field by field; a missing team list
     * or agent id does nothing.
     */
    @Synchronized
    fun updateTeamAgent(teamId: String, agentId: String, patch: TeamAgentMember) {
        val list = teamAgentsByTeamId[teamId] ?: return
        val index = list.indexOfFirst { it.agentId == agentId }
        if (index >= 0) {
            list[index] = patch
        }
    }

    /**
     * Removes every work record with that agentId; the Team's members list is not changed.
     */
    @Synchronized
    fun removeTeamAgent(teamId: String, agentId: String) {
        teamAgentsByTeamId[teamId]?.removeAll { it.agentId == agentId }
    }

    /**
     * The market id gets a prefix, e.g. agent_1 is stored as team_agent_agent_1, and adding the
     * same agent again returns false. The list is created on demand with getOrPut, without
     * checking that a Team exists for the id.
     */
    @Synchronized
    fun addMarketAgentToTeam(teamId: String, agent: MarketAgent): Boolean {
        val list = teamAgentsByTeamId.getOrPut(teamId) { mutableListOf() }
        val teamAgentId = "team_agent_${agent.id}"
        if (list.any { it.agentId == teamAgentId }) return false

        // The when is exhaustive over AgentCategory, so a new category needs a branch here. The
        // chosen text is used both as the role and inside the default work lines.
        val responsibility = when (agent.category) {
            AgentCategory.DEVELOPMENT -> "开发 / 代码实现 / 技术支持"
            AgentCategory.MARKETING -> "营销 / 内容产出 / 方案执行"
            AgentCategory.LEGAL_FINANCE -> "法务 / 财务 / 风险分析"
            AgentCategory.OPERATIONS -> "运营 / 跟进 / 协调执行"
            AgentCategory.OTHER -> "通用协作 / 辅助执行"
        }
        list.add(
            TeamAgentMember(
                agentId = teamAgentId,
                name = agent.name,
                avatar = agent.avatar,
                role = responsibility,
                model = "mock-model",
                status = TeamAgentWorkStatus.WAITING,
                lastActiveAt = Instant.now().toString(),
                currentTask = "已加入团队，等待分配任务",
                tokenUsage = 0,
                conversationCount = 0,
                activeDurationSeconds = 0,
                todayMinutes = 0,
                totalMinutes = 0,
                isRealtime = true,
                workContents = buildDefaultWorkContents(
                    agentName = agent.name,
                    responsibility = responsibility
                )
            )
        )
        return true
    }

    /**
     * Copies of the memory entries taken under the lock.
     */
    @Synchronized fun listMemories(): List<LobsterMemory> = memories.map { it.copy() }
    /**
     * Copies of the knowledge items taken under the lock.
     */
    @Synchronized fun listKnowledge(): List<KnowledgeItem> = knowledge.map { it.copy() }

    @Synchronized
    fun deleteMemory(memoryId: String) {
        // Removes every entry with that id; an unknown id changes nothing.
        memories.removeAll { it.id == memoryId }
    }

    @Synchronized
    fun deleteKnowledge(knowledgeId: String) {
        // Removes every item with that id, which also lowers storageUsed.
        knowledge.removeAll { it.id == knowledgeId }
    }

    @Synchronized fun storageTotal(): Long = storageTotal
    /**
     * Summed on every call, so it reflects deletions at once; an empty knowledge list gives 0.
     */
    @Synchronized fun storageUsed(): Long = knowledge.sumOf { it.size }

    @Synchronized fun listTasks(): List<LobsterTask> = tasks.map { it.copy(executionLog = it.executionLog.toList()) }
    /**
     * Looks the task up a second time to copy its execution log. Both lookups run under the same
     * lock, so the second one finds the same task.
     */
    @Synchronized fun getTask(taskId: String): LobsterTask? = tasks.firstOrNull { it.id == taskId }?.copy(executionLog = tasks.first { task -> task.id == taskId }.executionLog.toList())

    /**
     * ACTIVE becomes PAUSED, while PAUSED and COMPLETED both become ACTIVE, so this method never
     * produces COMPLETED; unknown ids return null.
     */
    @Synchronized
    fun toggleTaskStatus(taskId: String): LobsterTask? {
        val index = tasks.indexOfFirst { it.id == taskId }
        if (index < 0) return null
        val current = tasks[index]
        val nextStatus = when (current.status) {
            TaskStatus.ACTIVE -> TaskStatus.PAUSED
            TaskStatus.PAUSED, TaskStatus.COMPLETED -> TaskStatus.ACTIVE
        }
        tasks[index] = current.copy(status = nextStatus)
        return tasks[index]
    }

    /**
     * Removes all tasks with that id; an unknown id changes nothing.
     */
    @Synchronized
    fun deleteTask(taskId: String) {
        tasks.removeAll { it.id == taskId }
    }

    /**
     * The title also serves as the description, with a fixed schedule label and status ACTIVE.
     * Fields not passed, such as run times and the execution log, take LobsterTask's defaults, and
     * the new task goes to the front of the list.
     */
    @Synchronized
    fun addTask(title: String, prompt: String): LobsterTask {
        val task = LobsterTask(
            id = "task_${UUID.randomUUID().toString().replace("-", "").take(8)}",
            title = title,
            description = title,
            prompt = prompt,
            schedule = "手动设置",
            status = TaskStatus.ACTIVE,
            createdAt = Instant.now().toString()
        )
        tasks.add(0, task)
        return task
    }

    /**
     * The stored stats are never replaced, so every call returns the same figures.
     */
    @Synchronized fun getTokenStats(): TokenStats = tokenStats.copy()
    @Synchronized fun getRechargeRecords(): List<RechargeRecord> = rechargeRecords.map { it.copy() }
    @Synchronized fun getCustomSources(): List<CustomTokenSource> = customSources.map { it.copy() }

    /**
     * Flips enabled on the matching source; unknown ids are ignored.
     */
    @Synchronized
    fun toggleCustomSource(sourceId: String) {
        val index = customSources.indexOfFirst { it.id == sourceId }
        if (index >= 0) {
            val current = customSources[index]
            customSources[index] = current.copy(enabled = !current.enabled)
        }
    }

    /**
     * Fixed values that do not depend on inviteRecords; the code string matches the one in every
     * seeded invite record.
     */
    @Synchronized fun inviteCode(): String = "UNI-LX2026"
    @Synchronized fun inviteLink(): String = "https://invite.example/invite?code=UNI-LX2026"
    /**
     * Copies of the invite records.
     */
    @Synchronized fun listInviteRecords(): List<InviteRecord> = inviteRecords.map { it.copy() }

    /**
     * Instant.toString gives an ISO-8601 UTC string. A negative count moves the time forward,
     * which the task seeds use for nextRunAt.
     */
    private fun isoDaysAgo(days: Long): String = Instant.now().minus(days, ChronoUnit.DAYS).toString()
    private fun isoHoursAgo(hours: Long): String = Instant.now().minus(hours, ChronoUnit.HOURS).toString()
    private fun isoMinutesAgo(minutes: Long): String = Instant.now().minus(minutes, ChronoUnit.MINUTES).toString()

    /**
     * Returns three lines, two completed items that name the agent and its responsibility followed
     * by a current item; addAgentTeamMembers takes the last one as currentTask.
     */
    private fun buildDefaultWorkContents(agentName: String, responsibility: String): List<String> {
        return listOf(
            "已完成：同步${agentName}职责与项目上下文",
            "已完成：确认协作边界（$responsibility）",
            "当前：正在执行当前团队任务"
        )
    }
}
