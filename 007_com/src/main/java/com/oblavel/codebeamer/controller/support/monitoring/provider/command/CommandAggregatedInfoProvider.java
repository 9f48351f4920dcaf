package com.oblavel.codebeamer.controller.support.monitoring.provider.command;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.oblavel.codebeamer.controller.support.monitoring.provider.AbstractMonitoringDataProvider;
import com.oblavel.codebeamer.persistence.dto.MonitoringLogDto;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class is responsible for collecting all tracked {@link CommandInfoDto}
 * and aggregating the incoming data into {@link CommandAggregatedInfoDto}.
 * (Count of executed commands in specific interval and the longest command)
 */
public class CommandAggregatedInfoProvider extends AbstractMonitoringDataProvider<CommandAggregatedInfoDto> {

	private static final Logger logger = Logger.getLogger(CommandAggregatedInfoProvider.class);

	/**
	 * The instance is created here rather than by the container, so the autowired support field is
	 * only filled if it is injected some other way.
	 */
	private static final CommandAggregatedInfoProvider instance = new CommandAggregatedInfoProvider();

	private ReadWriteLockDataHolder<CommandInfoDto> commandHolder = new ReadWriteLockDataHolder<>();

	public static CommandAggregatedInfoProvider getInstance() {
		return instance;
	}

	@Override
	protected Class<CommandAggregatedInfoDto> getFindResultClass() {
		return CommandAggregatedInfoDto.class;
	}

	/**
	 * Function to be called from all external instances in order to keep {@link CommandInfoDto} in memory.
	 *
	 * @param commandInfoDto the data related to an executed command
	 */
	public void addCommandInfo(CommandInfoDto commandInfoDto) {
		commandHolder.add(commandInfoDto);
	}

	@Override
	public String getUniqueName() {
		return "commandAggregatedInfo";
	}

	/**
	 * Aggregated the data stored in {@link CommandAggregatedInfoProvider#commandHolder} into one single {@link MonitoringLogDto#details}.
	 * It collecting all {@link CommandInfoDto} and returns a {@link CommandAggregatedInfoDto} object.
	 *
	 * @param currentDate the timestamp of monitoring data
	 * @return an aggregated {@link MonitoringLogDto#details}
	 */
	@Override
	public List<MonitoringLogDto> getMonitoringData(Date currentDate) {
		// Draining the holder resets the interval; commands added after this call belong to the
		// next one.
		List<CommandInfoDto> commands = commandHolder.removeAll();
		CommandAggregatedInfoDto aggregatedInfo = new CommandAggregatedInfoDto();
		try {
			for (CommandInfoDto command : commands) {
				// A strict comparison keeps the first command on ties, and commands with zero
				// execution time never become the maximum.
				if (aggregatedInfo.getMaxExecutionTime() < command.getExecutionTime()) {
					aggregatedInfo.setMaxCommandDetails(command.getCommandDetails());
					aggregatedInfo.setMaxCommandRequestId(command.getRequestId());
					aggregatedInfo.setMaxExecutionTime(command.getExecutionTime());
				}
			}
			aggregatedInfo.setCreatedAt(currentDate);
			// Counts every drained command, including those with zero execution time, for example
			// ones never stopped.
			aggregatedInfo.setExecutedCommandCount(commands.size());
			return Collections.singletonList(createMonitorLogWith(currentDate, jsonMapper.writeValueAsString(aggregatedInfo)));
		} catch (JsonProcessingException e) {
			logger.error(e.getMessage(), e);
			// On serialization failure the drained commands are lost, because they have already
			// been removed from the holder.
			return Collections.emptyList();
		}
	}
}
