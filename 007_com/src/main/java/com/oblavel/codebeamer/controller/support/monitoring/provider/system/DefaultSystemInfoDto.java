/*
 * Aggregates one monitoring sample of JVM and application state: memory, users, disk, mail, CPU,
 * open files, garbage collection, threads and database connections, stamped with a creation time.
 * DefaultSystemInfoProvider fills it in two ways: a light variant holding only thread and
 * connection data for its scheduled snapshots, and a full one that it serializes to JSON as a
 * single log entry.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.system;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;
import java.util.List;

/**
 * Jackson derives property names from the getters, so the JSON keys are userInfoDto,
 * threadInfoDto, memoryInfoDto and databaseConnectionInfoDto but diskInfo, emailInfo and cpuInfo;
 * renaming an accessor changes the stored format, and ignoreUnknown lets older entries still load.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DefaultSystemInfoDto implements BaseDto {

	private Date createdAt;

	private UserInfoDto userInfoDto;

    private ThreadInfoDto threadInfoDto;

    private MemoryInfoDto memoryInfoDto;

    private DatabaseConnectionInfoDto databaseConnectionInfoDto;

    private DiskInfoDto diskInfo;

    private EmailInfoDto emailInfo;

    private CpuInfoDto cpuInfo;

    /**
     * Null when the provider cannot compute file descriptor data.
     */
    private FileDescriptorInfoDto fileDescriptorInfo;

    /**
     * One entry per collector, holding collections and collection time since the provider's
     * previous full sample, not lifetime totals.
     */
    private List <GarbageCollectionInfoDto> garbageCollectionInfo;

	public DefaultSystemInfoDto() {
	}

	public DefaultSystemInfoDto(Date createdAt) {
		super();
		this.createdAt = createdAt;
	}

	public UserInfoDto getUserInfoDto() {
		return userInfoDto;
	}

	public void setUserInfoDto(UserInfoDto userInfoDto) {
		this.userInfoDto = userInfoDto;
	}

	public ThreadInfoDto getThreadInfoDto() {
		return threadInfoDto;
	}

	public void setThreadInfoDto(ThreadInfoDto threadInfoDto) {
		this.threadInfoDto = threadInfoDto;
	}

	public MemoryInfoDto getMemoryInfoDto() {
		return memoryInfoDto;
	}

	public void setMemoryInfoDto(MemoryInfoDto memoryInfoDto) {
		this.memoryInfoDto = memoryInfoDto;
	}

	public DatabaseConnectionInfoDto getDatabaseConnectionInfoDto() {
		return databaseConnectionInfoDto;
	}

	public void setDatabaseConnectionInfoDto(DatabaseConnectionInfoDto databaseConnectionInfoDto) {
		this.databaseConnectionInfoDto = databaseConnectionInfoDto;
	}

	public void setDiskInfo(DiskInfoDto diskInfo) {
		this.diskInfo = diskInfo;
	}

	public DiskInfoDto getDiskInfo() {
		return diskInfo;
	}

	public void setEmailInfo(EmailInfoDto emailInfo) {
		this.emailInfo = emailInfo;
	}

	public EmailInfoDto getEmailInfo() {
		return emailInfo;
	}

	public void setCpuInfo(CpuInfoDto cpuInfo) {
		this.cpuInfo = cpuInfo;
	}

	public CpuInfoDto getCpuInfo() {
		return cpuInfo;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public void setFileDescriptorInfo(FileDescriptorInfoDto fileDescriptorInfo) {
		this.fileDescriptorInfo = fileDescriptorInfo;
	}

	public FileDescriptorInfoDto getFileDescriptorInfo() {
		return fileDescriptorInfo;
	}

	public void setGarbageCollectionInfo(List<GarbageCollectionInfoDto> garbageCollectionInfo) {
		this.garbageCollectionInfo = garbageCollectionInfo;
	}

	public List<GarbageCollectionInfoDto> getGarbageCollectionInfo() {
		return garbageCollectionInfo;
	}
}
