/*
 * Holds one process snapshot as boxed fields grouped by prefix. The setters store values
 * unchanged, and there are getters only for the values other code needs to read back, such as the
 * id, executable, start time, state name and thread count. Extending Component lets a process be
 * held like the other components.
 */
package com.elnoto.v2.libraries.jsonobjects;

/**
 * One process of the host: identity, state, CPU, credentials, memory, I/O and times, as Sigar
 * or the Windows process tools report them.
 */
public class ProcessItem extends Component {

	/**
	 * Boxed like every number here, so null means the value was not reported, which is not the
	 * same as 0.
	 */
	private Long processId;
	private String executableName;
	private String executableCWD;
	/**
	 * The setter keeps the caller's array and the getter returns that same array, so a change made
	 * through either reference shows in this object.
	 */
	private String[] executableProcessArguments;
	private Long startTime;
	private String stateName;
	/**
	 * The state is held both as the stateName text and as this number; their setters are
	 * independent, so nothing keeps them in agreement.
	 */
	private Long stateState;
	private Long stateNice;
	/**
	 * statePPID is stored as given and not linked to any other ProcessItem.
	 */
	private Long statePPID;
	private Long statePriority;
	private Long stateProcessor;
	private Long stateTTY;
	private Long stateThreads;
	private Long cpuLastTime;
	/**
	 * The only fractional CPU value; it is stored as given, with no bounds applied here.
	 */
	private Double cpuPercent;
	private Long cpuStartTime;
	/**
	 * cpuSys, cpuUser and cpuTotal come through separate setters; cpuTotal is not computed from
	 * the other two.
	 */
	private Long cpuSys;
	private Long cpuTotal;
	private Long cpuUser;
	/**
	 * Numeric ids and the user and group names are set separately, so a name is not checked
	 * against its id.
	 */
	private Long credentialsUid;
	private Long credentialsGid;
	private Long credentialsEffectiveUID;
	private Long credentialsEffectiveGID;
	private String credentialsUserName;
	private String credentialsGroupName;
	private Long memorySize;
	private Long memoryResident;
	private Long memoryShared;
	/**
	 * The page fault count and the major and minor counts are stored independently; nothing checks
	 * that they add up.
	 */
	private Long memoryPageFaults;
	private Long memoryMajorFaults;
	private Long memoryMinorFaults;
	/**
	 * privateMemorySize and virtualMemorySize are separate from memorySize and memoryResident;
	 * each keeps whatever its own setter was given.
	 */
	private Long privateMemorySize;
	private Long virtualMemorySize;
	private Long processTotalFileDescriptors;
	private Long IOOverallRead;
	private Long IOOverallWrite;
	/**
	 * timeSystem, timeUser and timeTotal are kept apart from the cpu values of the same kind, and
	 * both sets hold what they were given.
	 */
	private Long timeSystem;
	private Long timeTotal;
	private Long timeUser;

	public Long getProcessId() {
		return processId;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	public String getExecutableName() {
		return executableName;
	}

	public void setExecutableName(String executableName) {
		this.executableName = executableName;
	}

	public void setExecutableCWD(String executableCWD) {
		this.executableCWD = executableCWD;
	}

	public String[] getExecutableProcessArguments() {
		return executableProcessArguments;
	}

	public void setExecutableProcessArguments(String[] executableProcessArguments) {
		this.executableProcessArguments = executableProcessArguments;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public String getStateName() {
		return stateName;
	}

	public void setStateName(String stateName) {
		this.stateName = stateName;
	}

	public void setStateState(Long stateState) {
		this.stateState = stateState;
	}

	public void setStateNice(Long stateNice) {
		this.stateNice = stateNice;
	}

	public void setStatePPID(Long statePPID) {
		this.statePPID = statePPID;
	}

	public void setStatePriority(Long statePriority) {
		this.statePriority = statePriority;
	}

	public void setStateProcessor(Long stateProcessor) {
		this.stateProcessor = stateProcessor;
	}

	public void setStateTTY(Long stateTTY) {
		this.stateTTY = stateTTY;
	}

	public Long getStateThreads() {
		return stateThreads;
	}

	public void setStateThreads(Long stateThreads) {
		this.stateThreads = stateThreads;
	}

	public void setCpuLastTime(Long cpuLastTime) {
		this.cpuLastTime = cpuLastTime;
	}

	public void setCpuPercent(Double cpuPercent) {
		this.cpuPercent = cpuPercent;
	}

	public void setCpuStartTime(Long cpuStartTime) {
		this.cpuStartTime = cpuStartTime;
	}

	public void setCpuSys(Long cpuSys) {
		this.cpuSys = cpuSys;
	}

	public void setCpuTotal(Long cpuTotal) {
		this.cpuTotal = cpuTotal;
	}

	public void setCpuUser(Long cpuUser) {
		this.cpuUser = cpuUser;
	}

	public void setCredentialsUid(Long credentialsUid) {
		this.credentialsUid = credentialsUid;
	}

	public void setCredentialsGid(Long credentialsGid) {
		this.credentialsGid = credentialsGid;
	}

	public void setCredentialsEffectiveUID(Long credentialsEffectiveUID) {
		this.credentialsEffectiveUID = credentialsEffectiveUID;
	}

	public void setCredentialsEffectiveGID(Long credentialsEffectiveGID) {
		this.credentialsEffectiveGID = credentialsEffectiveGID;
	}

	public void setCredentialsUserName(String credentialsUserName) {
		this.credentialsUserName = credentialsUserName;
	}

	public void setCredentialsGroupName(String credentialsGroupName) {
		this.credentialsGroupName = credentialsGroupName;
	}

	public void setMemorySize(Long memorySize) {
		this.memorySize = memorySize;
	}

	public void setMemoryResident(Long memoryResident) {
		this.memoryResident = memoryResident;
	}

	public void setMemoryShared(Long memoryShared) {
		this.memoryShared = memoryShared;
	}

	public void setMemoryPageFaults(Long memoryPageFaults) {
		this.memoryPageFaults = memoryPageFaults;
	}

	public void setMemoryMajorFaults(Long memoryMajorFaults) {
		this.memoryMajorFaults = memoryMajorFaults;
	}

	public void setMemoryMinorFaults(Long memoryMinorFaults) {
		this.memoryMinorFaults = memoryMinorFaults;
	}

	public void setPrivateMemorySize(Long privateMemorySize) {
		this.privateMemorySize = privateMemorySize;
	}

	public void setVirtualMemorySize(Long virtualMemorySize) {
		this.virtualMemorySize = virtualMemorySize;
	}

	public void setProcessTotalFileDescriptors(Long processTotalFileDescriptors) {
		this.processTotalFileDescriptors = processTotalFileDescriptors;
	}

	public void setIOOverallRead(Long IOOverallRead) {
		this.IOOverallRead = IOOverallRead;
	}

	public void setIOOverallWrite(Long IOOverallWrite) {
		this.IOOverallWrite = IOOverallWrite;
	}

	public void setTimeSystem(Long timeSystem) {
		this.timeSystem = timeSystem;
	}

	public void setTimeTotal(Long timeTotal) {
		this.timeTotal = timeTotal;
	}

	public void setTimeUser(Long timeUser) {
		this.timeUser = timeUser;
	}
}
